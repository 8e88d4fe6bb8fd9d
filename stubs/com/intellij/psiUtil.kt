// IDE stand-in.
package com.intellij.psi.util

import com.intellij.psi.*

object PsiTreeUtil {
  fun <T : PsiElement> getParentOfType(element: PsiElement?, aClass: Class<T>, strict: Boolean, vararg stopAt: Class<out PsiElement>): T? =
    generateSequence(if (strict) element?.parent else element) { it.parent }
      .takeWhile { e -> stopAt.none { it.isInstance(e) } }
      .firstOrNull { aClass.isInstance(it) }?.let(aClass::cast)
}
