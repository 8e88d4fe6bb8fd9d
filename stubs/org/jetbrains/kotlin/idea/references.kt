// IDE stand-in.
package org.jetbrains.kotlin.idea.references

import com.intellij.psi.*
import org.jetbrains.kotlin.psi.*

/** Resolves to the function of the file with that name. */
fun interface KtReference {
  fun resolve(): PsiElement?
}

val KtNameReferenceExpression.mainReference get() = KtReference { containingKtFile.walk().firstOrNull { it is KtNamedFunction && it.name == referencedName } }
