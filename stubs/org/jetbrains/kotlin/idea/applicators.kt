// IDE stand-in.
package org.jetbrains.kotlin.idea.codeinsights.impl.base.applicators

import com.intellij.openapi.util.*
import org.jetbrains.kotlin.psi.*

object ApplicabilityRanges {
  fun calleeExpression(element: KtCallExpression): List<TextRange> =
    listOfNotNull(element.calleeExpression?.run { TextRange(startOffset - element.startOffset, startOffset - element.startOffset + text.length) })
}
