// IDE stand-in.
package com.intellij.codeInspection.inheritance

import com.intellij.psi.*
import com.intellij.spring.model.highlighting.providers.*

class SubclassingInfo

/**
 * Holds the fixed list given here, unlike the platform's, which collects registered extensions.
 */
class ExtensionPointName<T>(val extensionList: MutableList<T> = mutableListOf())

abstract class ImplicitSubclassProvider {
  abstract fun getSubclassingInfo(psiClass: PsiClass): SubclassingInfo?

  companion object {
    /** With the Spring support's provider. */
    val EP_NAME = ExtensionPointName<ImplicitSubclassProvider>(mutableListOf(SpringImplicitSubclassProvider()))
  }
}
