// IDE stand-in.
package com.intellij.openapi.progress

object ProgressManager {
  /**
   * Never throws, unlike the platform's, which throws ProcessCanceledException once the work is
   * canceled.
   */
  fun checkCanceled() {}
}
