// IDE stand-in.
package org.jetbrains.kotlin.psi.psiUtil

import com.intellij.psi.*
import org.jetbrains.kotlin.psi.*

val KtStringTemplateExpression.plainContent: String get() = text.removeSurrounding("\"")

fun KtCallExpression.addTypeArgument(typeArgument: KtTypeProjection) {
  val list = typeArgumentList
  if (list == null) {
    add(KtPsiFactory(project).createTypeArgument(typeArgument.text).parent!!, children.indexOf(calleeExpression!!) + 1)
  } else {
    list.add(LeafPsiElement(", "), list.children.size - 1)
    list.add(typeArgument, list.children.size - 1)
  }
}
