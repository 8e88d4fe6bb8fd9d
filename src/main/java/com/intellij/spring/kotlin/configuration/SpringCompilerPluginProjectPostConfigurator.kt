/*
 * Decides whether a module qualifies for the "spring" compiler plugin after Kotlin setup: a Spring
 * module without Quarkus, with at least one plugin configurator and no all-open FIR extension
 * registered.
 */
package com.intellij.spring.kotlin.configuration

import com.intellij.openapi.module.Module
import com.intellij.spring.SpringLibraryUtil
import com.intellij.spring.model.utils.SpringCommonUtils
import org.jetbrains.kotlin.allopen.fir.FirAllOpenExtensionRegistrar
import org.jetbrains.kotlin.idea.configuration.AbstractKotlinCompilerProjectPostConfigurator

class SpringCompilerPluginProjectPostConfigurator : AbstractKotlinCompilerProjectPostConfigurator("spring") {
  /**
   * These are the same conditions as the inspection's availability check, so the two agree on
   * which modules qualify.
   */
  override fun isApplicable(module: Module): Boolean =
    SpringCommonUtils.isSpringConfigured(module) &&
      SpringLibraryUtil.doesntHaveQuarkus(module) &&
      compilerPluginProjectConfigurators().isNotEmpty() &&
      !module.hasCompilerPluginExtension { it is FirAllOpenExtensionRegistrar }
}
