// IDE stand-in.
package org.jetbrains.kotlin.idea.imports

import com.intellij.psi.*
import org.jetbrains.kotlin.analysis.api.*
import org.jetbrains.kotlin.name.*
import org.jetbrains.kotlin.psi.*

class KtFileWithReplacedImports private constructor(private val copy: KtFile) {
  fun <T : PsiElement> findMatchingElement(original: T): T? =
    copy.walk().firstOrNull { it.javaClass == original.javaClass && it.textRange == original.textRange }?.let { original.javaClass.cast(it) }

  fun withExtraImport(fqName: FqName, block: () -> Unit) {
    copy.extraImports += fqName
    try { block() } finally { copy.extraImports -= fqName }
  }

  fun <R> analyze(action: KaSession.() -> R): R = org.jetbrains.kotlin.analysis.api.analyze(copy, action)

  companion object {
    fun createFrom(file: KtFile) = KtFileWithReplacedImports(KtPsiFactory(file.project).createFile(file.name, file.text))
  }
}
