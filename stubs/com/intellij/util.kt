// IDE stand-in.
package com.intellij.openapi.util

data class TextRange(val startOffset: Int, val endOffset: Int)
