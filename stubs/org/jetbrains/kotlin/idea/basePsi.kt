// IDE stand-in.
package org.jetbrains.kotlin.idea.base.psi

import org.jetbrains.kotlin.psi.*

object KotlinPsiUtils {
  fun safeDeparenthesize(expression: KtExpression): KtExpression =
    (expression as? KtParenthesizedExpression)?.expression?.let(::safeDeparenthesize) ?: expression
}
