// IDE stand-in.
package com.intellij.spring

import com.intellij.openapi.module.*

object SpringLibraryUtil {
  fun doesntHaveQuarkus(module: Module): Boolean = module.libraries.none { "quarkus" in it }
}
