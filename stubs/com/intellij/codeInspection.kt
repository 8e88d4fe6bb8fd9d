// IDE stand-in.
package com.intellij.codeInspection

import com.intellij.modcommand.*
import com.intellij.openapi.project.*
import com.intellij.openapi.util.*
import com.intellij.psi.*

typealias Chooser = (title: String, actions: List<ModCommandAction>) -> ModCommandAction

enum class ProblemHighlightType { GENERIC_ERROR_OR_WARNING, WEAK_WARNING }

class ProblemDescriptor(val psiElement: PsiElement, val rangeInElement: TextRange, val descriptionTemplate: String, val highlightType: ProblemHighlightType, val fixes: List<LocalQuickFix>)

class ProblemsHolder {
  val results = mutableListOf<ProblemDescriptor>()

  fun registerProblem(element: PsiElement, range: TextRange, description: String, vararg fixes: LocalQuickFix, type: ProblemHighlightType = ProblemHighlightType.GENERIC_ERROR_OR_WARNING) {
    results += ProblemDescriptor(element, range, description, type, fixes.toList())
  }

  fun registerProblem(element: PsiElement, description: String, vararg fixes: LocalQuickFix) = registerProblem(element, TextRange(0, element.text.length), description, *fixes)
  fun registerProblem(element: PsiElement, description: String, type: ProblemHighlightType) = registerProblem(element, TextRange(0, element.text.length), description, type = type)
}

abstract class LocalInspectionTool {
  open fun isAvailableForFile(file: PsiFile) = true
  abstract fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PsiElementVisitor
}

interface LocalQuickFix {
  fun getFamilyName(): String
  /**
   * Takes a chooser for picking among actions, whereas the platform's applyFix takes only the
   * project and the descriptor.
   */
  fun applyFix(project: Project, descriptor: ProblemDescriptor, choose: Chooser)

  companion object {
    fun from(action: ModCommandAction): LocalQuickFix? = object : LocalQuickFix {
      override fun getFamilyName() = action.getFamilyName()

      override fun applyFix(project: Project, descriptor: ProblemDescriptor, choose: Chooser) =
        ActionContext(project, descriptor.psiElement.containingFile!!).let { action.perform(it).execute(it, choose) }
    }
  }
}
