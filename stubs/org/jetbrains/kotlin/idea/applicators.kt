// IDE stand-in.
package org.jetbrains.kotlin.idea.codeinsights.impl.base.applicators

import com.intellij.openapi.util.*
import org.jetbrains.kotlin.psi.*

object ApplicabilityRanges {
  fun calleeExpression(element: KtCallExpression): List<TextRange> =
    listOfNotNull(element.calleeExpression?.textRange?.run { element.startOffset.let { TextRange(startOffset - it, endOffset - it) } })
}
