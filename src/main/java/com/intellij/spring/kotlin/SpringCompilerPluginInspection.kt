/*
 * Flags Kotlin files in Spring modules that hold classes Spring's implicit-subclass provider would
 * subclass but which compile as final, when the module lacks the all-open compiler plugin. The
 * check runs in two stages: isAvailableForFileInModule filters by module setup, then
 * isCompilerPluginRequired scans the file's classes. Messages come from SpringKotlinBundle.
 */
package com.intellij.spring.kotlin

import com.intellij.codeInspection.inheritance.ImplicitSubclassProvider
import com.intellij.openapi.module.Module
import com.intellij.psi.PsiModifier
import com.intellij.spring.SpringLibraryUtil
import com.intellij.spring.model.highlighting.providers.SpringImplicitSubclassProvider
import com.intellij.spring.model.utils.SpringCommonUtils
import org.jetbrains.kotlin.allopen.fir.FirAllOpenExtensionRegistrar
import org.jetbrains.kotlin.asJava.classes.KtLightClass
import org.jetbrains.kotlin.asJava.toLightClass
import org.jetbrains.kotlin.idea.configuration.inspections.AbstractKotlinCompilerPluginInspection
import org.jetbrains.kotlin.psi.KtClassOrObject
import org.jetbrains.kotlin.psi.KtFile

class SpringCompilerPluginInspection : AbstractKotlinCompilerPluginInspection("spring") {

  override fun getDescriptionTemplate(): String =
    SpringKotlinBundle.message("spring.kotlin.no.kotlin.spring.compiler.plugin.inspection.problem.descriptor")

  override fun getFamilyName(): String =
    SpringKotlinBundle.message("spring.kotlin.no.kotlin.spring.compiler.plugin.inspection.problem.quick.fix")

  /**
   * All four conditions must hold; the last one drops files whose module already registers the
   * all-open FIR extension, so the warning disappears once the plugin is applied.
   */
  override fun isAvailableForFileInModule(ktFile: KtFile, module: Module): Boolean =
    SpringCommonUtils.isSpringConfigured(module) &&
      SpringLibraryUtil.doesntHaveQuarkus(module) &&
      compilerPluginProjectConfigurators().isNotEmpty() &&
      !ktFile.hasCompilerPluginExtension { it is FirAllOpenExtensionRegistrar }

  private fun implicitSubclassProvider(): ImplicitSubclassProvider? {
    // Picks the first registered provider that is a SpringImplicitSubclassProvider, or null if
    // none is registered.
    return ImplicitSubclassProvider.EP_NAME.extensionList.firstOrNull { it is SpringImplicitSubclassProvider }
  }

  override fun isCompilerPluginRequired(file: KtFile): Boolean {
    // Without a Spring provider there is no way to judge subclassing, so no plugin is required.
    val subclassProvider = implicitSubclassProvider() ?: return false
    // Only top-level classes and objects are checked, and any() stops at the first match.
    return file.declarations.filterIsInstance<KtClassOrObject>().any { classOrObject ->
      val lightClass: KtLightClass? = classOrObject.toLightClass()
      // A class counts when it has a light class, the provider returns subclassing info for it,
      // and it is final, which is Kotlin's default without open.
      lightClass != null && subclassProvider.getSubclassingInfo(lightClass) != null && lightClass.hasModifierProperty(PsiModifier.FINAL)
    }
  }
}
