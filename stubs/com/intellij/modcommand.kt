// IDE stand-in. Mod commands edit the file in place.
package com.intellij.modcommand

import com.intellij.codeInspection.*
import com.intellij.openapi.project.*
import com.intellij.psi.*

class ActionContext(project: Project, file: PsiFile)

class ModPsiUpdater {
  // Returns the element itself, so edits change the file directly, whereas the platform returns a
  // copy to edit.
  fun <E : PsiElement> getWritable(element: E) = element
}

interface ModCommandAction {
  fun getFamilyName(): String
  fun perform(context: ActionContext): ModCommand
}

abstract class PsiBasedModCommandAction<E : PsiElement>(private val element: E) : ModCommandAction {
  override fun perform(context: ActionContext) = perform(context, element)
  protected abstract fun perform(context: ActionContext, element: E): ModCommand
}

fun interface ModCommand {
  fun execute(context: ActionContext, choose: Chooser)

  companion object {
    fun psiUpdate(context: ActionContext, updater: (ModPsiUpdater) -> Unit) = ModCommand { _, _ -> updater(ModPsiUpdater()) }

    fun chooseAction(title: String, actions: List<ModCommandAction>) =
      ModCommand { context, choose -> choose(title, actions).perform(context).execute(context, choose) }
  }
}
