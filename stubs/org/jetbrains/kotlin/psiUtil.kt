// IDE stand-in.
package org.jetbrains.kotlin.psi.psiUtil

import com.intellij.psi.*
import org.jetbrains.kotlin.psi.*

val KtStringTemplateExpression.plainContent: String get() = text.removeSurrounding("\"")

fun KtCallExpression.addTypeArgument(typeArgument: KtTypeProjection) {
  val list = typeArgumentList
  if (list == null) {
    val newList = (KtPsiFactory(project).createExpression("f<${typeArgument.text}>()") as KtCallExpression).typeArgumentList!!
    add(newList, children.indexOf(calleeExpression!!) + 1)
  } else {
    list.add(LeafPsiElement(", "), list.children.size - 1)
    list.add(typeArgument, list.children.size - 1)
  }
}
