// IDE stand-in.
package com.intellij.openapi.module

import com.intellij.openapi.project.*
import com.intellij.psi.*

class Module(val project: Project, val libraries: Set<String>, val compilerPlugins: MutableSet<String>)

object ModuleUtilCore {
  // Reads the field the host sets, where the platform finds the module from the file's location.
  fun findModuleForFile(file: PsiFile) = file.module
}
