// IDE stand-in.
package com.intellij.spring.model.utils

import com.intellij.openapi.module.*

object SpringCommonUtils {
  fun isSpringConfigured(module: Module): Boolean = module.libraries.any { it.startsWith("spring-") }
}
