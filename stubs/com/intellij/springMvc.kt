// IDE stand-in.
package com.intellij.spring.mvc

import com.intellij.openapi.module.*

object SpringMvcLibraryUtil {
  fun hasSpringMvcLibrary(module: Module): Boolean = "spring-webmvc" in module.libraries
  fun hasWebfluxLibrary(module: Module): Boolean = "spring-webflux" in module.libraries
}
