// IDE stand-in, see README.
package com.intellij.openapi.util

data class TextRange(val startOffset: Int, val endOffset: Int)
