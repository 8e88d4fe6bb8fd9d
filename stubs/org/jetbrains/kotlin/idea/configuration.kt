// IDE stand-in.
package org.jetbrains.kotlin.idea.configuration

import com.intellij.openapi.module.*
import org.jetbrains.kotlin.allopen.fir.*
import org.jetbrains.kotlin.psi.*

/** Stands in for editing the module's build script. */
class KotlinCompilerPluginProjectConfigurator {
  fun addCompilerPlugin(module: Module, pluginId: String) { module.compilerPlugins += pluginId }
}

interface KotlinCompilerPluginSupport {
  fun compilerPluginProjectConfigurators(): List<KotlinCompilerPluginProjectConfigurator> = listOf(KotlinCompilerPluginProjectConfigurator())

  fun Module.hasCompilerPluginExtension(predicate: (Any) -> Boolean) = compilerPlugins.any { it == "spring" || it == "all-open" } && predicate(FirAllOpenExtensionRegistrar())
  fun KtFile.hasCompilerPluginExtension(predicate: (Any) -> Boolean) = module?.hasCompilerPluginExtension(predicate) == true
}

abstract class AbstractKotlinCompilerProjectPostConfigurator(val pluginId: String) : KotlinCompilerPluginSupport {
  abstract fun isApplicable(module: Module): Boolean

  fun configureModule(module: Module) { if (isApplicable(module)) compilerPluginProjectConfigurators()[0].addCompilerPlugin(module, pluginId) }
}
