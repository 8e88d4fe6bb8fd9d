// IDE stand-in.
package org.jetbrains.kotlin.idea.configuration.inspections

import com.intellij.codeInspection.*
import com.intellij.openapi.module.*
import com.intellij.openapi.project.*
import com.intellij.psi.*
import org.jetbrains.kotlin.idea.configuration.*
import org.jetbrains.kotlin.psi.*

abstract class AbstractKotlinCompilerPluginInspection(private val pluginId: String) : LocalInspectionTool(), KotlinCompilerPluginSupport {
  abstract fun getDescriptionTemplate(): String
  abstract fun getFamilyName(): String
  abstract fun isAvailableForFileInModule(ktFile: KtFile, module: Module): Boolean
  abstract fun isCompilerPluginRequired(file: KtFile): Boolean

  override fun isAvailableForFile(file: PsiFile): Boolean =
    file is KtFile && file.module?.let { isAvailableForFileInModule(file, it) } == true

  override fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean) = object : PsiElementVisitor() {
    override fun visitFile(file: PsiFile) {
      if (isCompilerPluginRequired(file as KtFile)) holder.registerProblem(file, getDescriptionTemplate(), object : LocalQuickFix {
        override fun getFamilyName() = this@AbstractKotlinCompilerPluginInspection.getFamilyName()

        override fun applyFix(project: Project, descriptor: ProblemDescriptor, choose: Chooser) =
          compilerPluginProjectConfigurators().first().addCompilerPlugin(file.module!!, pluginId)
      })
    }
  }
}
