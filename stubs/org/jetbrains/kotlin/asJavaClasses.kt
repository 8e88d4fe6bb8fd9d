// IDE stand-in.
package org.jetbrains.kotlin.asJava.classes

import com.intellij.psi.*
import org.jetbrains.kotlin.psi.*

class KtLightClass(val kotlinOrigin: KtClassOrObject) : PsiClass {
  // Only FINAL ever answers true here, unlike a real light class.
  override fun hasModifierProperty(name: String) =
    name == PsiModifier.FINAL && !kotlinOrigin.isInterface && listOf("open", "abstract", "sealed").none(kotlinOrigin::hasModifier)
}
