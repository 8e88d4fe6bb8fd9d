// IDE stand-in, see README.
package com.intellij.openapi.progress

object ProgressManager {
  fun checkCanceled() {}
}
