// IDE stand-in.
package org.jetbrains.kotlin.idea.codeinsight.api.applicable.inspections

import com.intellij.codeInspection.*
import com.intellij.modcommand.*
import com.intellij.openapi.project.*
import com.intellij.openapi.util.*
import org.jetbrains.kotlin.analysis.api.*
import org.jetbrains.kotlin.psi.*

abstract class KotlinApplicableInspectionBase {
  abstract class Simple<E : KtElement, C : Any> : LocalInspectionTool() {
    abstract fun getProblemDescription(element: E, context: C): String
    abstract fun createQuickFix(element: E, context: C): KotlinModCommandQuickFix<E>
    abstract fun KaSession.prepareContext(element: E): C?
    abstract fun getApplicableRanges(element: E): List<TextRange>
    abstract fun isApplicableByPsi(element: E): Boolean

    fun visitTargetElement(element: E, holder: ProblemsHolder, isOnTheFly: Boolean) {
      if (!isApplicableByPsi(element)) return
      val range = getApplicableRanges(element).firstOrNull() ?: return
      val context = analyze(element) { prepareContext(element) } ?: return
      holder.registerProblem(element, range, getProblemDescription(element, context), createQuickFix(element, context))
    }
  }
}

abstract class KotlinModCommandQuickFix<E : KtElement> : LocalQuickFix {
  abstract fun applyFix(project: Project, element: E, updater: ModPsiUpdater)

  /**
   * Hands applyFix the descriptor's own element, whereas a platform mod-command fix works on a
   * writable copy from ModPsiUpdater whose edits are applied afterwards.
   */
  override fun applyFix(project: Project, descriptor: ProblemDescriptor, choose: Chooser) =
    applyFix(project, descriptor.psiElement as E, ModPsiUpdater())
}
