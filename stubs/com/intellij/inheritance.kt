// IDE stand-in.
package com.intellij.codeInspection.inheritance

import com.intellij.psi.*

class SubclassingInfo

class ExtensionPointName<T>(val extensionList: MutableList<T> = mutableListOf())

abstract class ImplicitSubclassProvider {
  abstract fun getSubclassingInfo(psiClass: PsiClass): SubclassingInfo?

  companion object {
    val EP_NAME = ExtensionPointName<ImplicitSubclassProvider>()
  }
}
