// IDE stand-in.
package org.jetbrains.kotlin.idea.base.psi.imports

import com.intellij.psi.*
import org.jetbrains.kotlin.name.*
import org.jetbrains.kotlin.psi.*
import org.jetbrains.kotlin.resolve.*

fun KtFile.addImport(fqName: FqName) {
  val path = ImportPath(fqName, false)
  if (importDirectives.any { it.importPath == path }) return
  val directive = KtPsiFactory(project).createFile("", "import $fqName").importDirectives[0]
  if (importDirectives.isEmpty()) {
    importList.add(directive)
    importList.add(LeafPsiElement("\n\n"))
  } else {
    importList.add(LeafPsiElement("\n"))
    importList.add(directive)
  }
}
