/*
 * Checks Spring Kotlin router DSL route calls. It compares the path variables declared in the
 * route's path string with the names the handler reads through `pathVariable` or `pathVariables`.
 * For each route call, the visitor parses the first string-literal argument into declared names.
 * It then walks the handler lambda, or the declaration a callable reference resolves to, and
 * gathers the string literals that name variables. Declared names that are never read get a weak
 * warning on the path string. Read names that are not declared are flagged at each literal, with a
 * rename fix listing the declared names. Calls are matched by their resolved library callable ID,
 * so same-named local functions do not count.
 */
package com.intellij.spring.kotlin

import com.intellij.codeInspection.LocalInspectionTool
import com.intellij.codeInspection.LocalQuickFix
import com.intellij.codeInspection.ProblemHighlightType
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.microservices.url.UrlPath
import com.intellij.modcommand.ActionContext
import com.intellij.modcommand.ModCommand
import com.intellij.modcommand.PsiBasedModCommandAction
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.progress.ProgressManager
import com.intellij.psi.PsiFile
import com.intellij.psi.SmartPointerManager
import com.intellij.psi.SmartPsiElementPointer
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.spring.mvc.SpringMvcLibraryUtil
import com.intellij.spring.mvc.jam.RequestMethod
import com.intellij.spring.mvc.model.springFrameworkUrlPathSpecification
import org.jetbrains.annotations.Nls
import org.jetbrains.kotlin.analysis.api.KaSession
import org.jetbrains.kotlin.analysis.api.analyze
import org.jetbrains.kotlin.analysis.api.resolution.successfulFunctionCallOrNull
import org.jetbrains.kotlin.analysis.api.resolution.symbol
import org.jetbrains.kotlin.analysis.api.symbols.KaNamedFunctionSymbol
import org.jetbrains.kotlin.analysis.api.symbols.KaSymbolOrigin
import org.jetbrains.kotlin.idea.references.mainReference
import org.jetbrains.kotlin.name.CallableId
import org.jetbrains.kotlin.name.ClassId
import org.jetbrains.kotlin.name.FqName
import org.jetbrains.kotlin.name.Name
import org.jetbrains.kotlin.psi.KtArrayAccessExpression
import org.jetbrains.kotlin.psi.KtBlockExpression
import org.jetbrains.kotlin.psi.KtCallExpression
import org.jetbrains.kotlin.psi.KtCallableReferenceExpression
import org.jetbrains.kotlin.psi.KtFile
import org.jetbrains.kotlin.psi.KtLambdaExpression
import org.jetbrains.kotlin.psi.KtNameReferenceExpression
import org.jetbrains.kotlin.psi.KtPsiFactory
import org.jetbrains.kotlin.psi.KtStringTemplateExpression
import org.jetbrains.kotlin.psi.KtVisitor
import org.jetbrains.kotlin.psi.callExpressionRecursiveVisitor
import org.jetbrains.kotlin.psi.callExpressionVisitor
import org.jetbrains.kotlin.psi.psiUtil.plainContent

internal class PathVariableKotlinRouterDslInspection : LocalInspectionTool() {
  /**
   * Simple names of every `RequestMethod` entry. A DSL call qualifies only when its resolved
   * function name equals one of these exactly.
   */
  private val requestMethodNames = RequestMethod.entries.mapTo(HashSet()) { it.name }

  /**
   * Limits the inspection to Kotlin files whose module has the Spring MVC or WebFlux library, so
   * no Kotlin analysis runs elsewhere.
   */
  override fun isAvailableForFile(file: PsiFile): Boolean {
    val ktFile = file as? KtFile ?: return false
    val module = ModuleUtilCore.findModuleForFile(ktFile) ?: return false
    return SpringMvcLibraryUtil.hasSpringMvcLibrary(module) || SpringMvcLibraryUtil.hasWebfluxLibrary(module)
  }

  override fun buildVisitor(
    holder: ProblemsHolder,
    isOnTheFly: Boolean,
  ): KtVisitor<*, *> = callExpressionVisitor { expression ->
    ProgressManager.checkCanceled()
    // Anything that is not a recognised route call with a string-literal path stops here, before
    // the handler is walked.
    val pathExpression = getPathExpression(expression) ?: return@callExpressionVisitor
    val declaredPathVariables = calculateDeclaredPathVariables(pathExpression)
    val pathVariablesUsageInfo = collectUsedPathVariables(expression)
    val usedPathVariables = pathVariablesUsageInfo.usagesByVariableName

    // Once `pathVariables` is called, the handler can reach any variable through the map, so
    // unused declarations cannot be proven and are not reported.
    if (!pathVariablesUsageInfo.isPathVariablesMethodCalled) {
      // For example, path `/a/{id}/{name}` with only `pathVariable("id")` read reports `name`
      // once, on the path string.
      for (unusedPathVariable in declaredPathVariables - usedPathVariables.keys) {
        holder.registerProblem(
          pathExpression,
          SpringKotlinBundle.message("spring.kotlin.path.variable.kotlin.router.dsl.inspection.problem.path.variable.0", unusedPathVariable),
          ProblemHighlightType.WEAK_WARNING
        )
      }
    }

    for ((pathVariableName, pointers) in usedPathVariables) {
      // Names found in the path are correct usages and are skipped; every remaining name gets one
      // problem per occurrence.
      if (pathVariableName in declaredPathVariables) continue

      for (pointer in pointers) {
        // A pointer whose element no longer exists is skipped rather than reported.
        val element = pointer.element ?: continue
        // With no declared variables there is no name to rename to, so the problem is registered
        // without a fix.
        val fix = if (declaredPathVariables.isNotEmpty()) {
          LocalQuickFix.from(RenamePathVariableModCommandAction(element, declaredPathVariables))
            ?: throw IllegalStateException("unable to convert mod command action to local quick fix")
        } else null

        holder.registerProblem(
          element,
          SpringKotlinBundle.message("spring.kotlin.path.variable.kotlin.router.dsl.inspection.problem.cannot.resolve.0", pathVariableName),
          *listOfNotNull(fix).toTypedArray()
        )
      }
    }
  }

  private fun getPathExpression(expression: KtCallExpression): KtStringTemplateExpression? {
    val arguments = expression.valueArgumentList?.arguments ?: return null
    if (arguments.isEmpty()) return null

    // Resolution needs an analysis session; `callableId` yields null for unresolved calls and
    // non-library functions, and those are ignored.
    val id = analyze(expression) { callableId(expression) } ?: return null
    val classId = id.classId ?: return null
    if (classId !in routerDslFunctionClassIds) return null
    if (id.callableName.asString() !in requestMethodNames) return null

    // Takes the first argument that is a string literal, which need not be the first argument. A
    // path built any other way yields null and the call is skipped.
    return arguments.firstNotNullOfOrNull { it.argumentExpression as? KtStringTemplateExpression }
  }

  /**
   * Segments without a variable name are dropped. The `LinkedHashSet` keeps path order, which
   * becomes the order of the rename choices.
   */
  private fun calculateDeclaredPathVariables(pathExpression: KtStringTemplateExpression): Set<String> =
    springFrameworkUrlPathSpecification.parsePath(pathExpression.plainContent)
      .segments
      .filterIsInstance<UrlPath.PathSegment.Variable>()
      .mapNotNullTo(LinkedHashSet()) { it.variableName }

  private fun collectUsedPathVariables(expression: KtCallExpression): PathVariablesUsageInfo {
    var isPathVariablesMethodCalled = false
    val usagesByVariableName = mutableMapOf<String, MutableList<SmartPsiElementPointer<KtStringTemplateExpression>>>()
    // The cheap simple-name check runs before `analyze`, so only calls named like a path-variable
    // accessor are resolved.
    val visitor = callExpressionRecursiveVisitor { exp ->
      if ((exp.calleeExpression as? KtNameReferenceExpression)?.referencedName !in pathVariableCallableNames) return@callExpressionRecursiveVisitor
      val id = analyze(exp) { callableId(exp) }

      if (id == PATH_VARIABLE_CALLABLE_ID || id == REACTIVE_PATH_VARIABLE_CALLABLE_ID) {
        val arguments = exp.valueArgumentList?.arguments ?: return@callExpressionRecursiveVisitor
        val stringTemplateExpression = arguments.firstNotNullOfOrNull { it.argumentExpression as? KtStringTemplateExpression }
                                       ?: return@callExpressionRecursiveVisitor

        addUsage(usagesByVariableName, stringTemplateExpression)
      }
      else if (id == PATH_VARIABLES_CALLABLE_ID || id == REACTIVE_PATH_VARIABLES_CALLABLE_ID) {
        // Set as soon as the map accessor is called, even when its result is never indexed by a
        // literal.
        isPathVariablesMethodCalled = true
        // string keys used to index the result of the path variables map call
        val accessExpression = PsiTreeUtil.getParentOfType(exp,
                                                           KtArrayAccessExpression::class.java,
                                                           false,
                                                           KtBlockExpression::class.java)
        // The search includes the call itself, climbs to the nearest enclosing index access such
        // as `pathVariables()["id"]`, and stops at the enclosing block. Only literal keys are
        // recorded; a key held in a variable is not.
        accessExpression?.indexExpressions?.forEach { indexExpression ->
          val stringTemplateExpression = indexExpression as? KtStringTemplateExpression ?: return@forEach
          addUsage(usagesByVariableName, stringTemplateExpression)
        }
      }
    }
    // Only lambda and callable-reference arguments are walked. For a reference, the visitor runs
    // over the resolved declaration, which may sit in another file.
    for (argument in expression.valueArguments) {
      val argumentExpression = argument.argumentExpression ?: continue
      when (argumentExpression) {
        is KtLambdaExpression -> argumentExpression.accept(visitor)
        is KtCallableReferenceExpression -> argumentExpression.callableReference.mainReference.resolve()?.accept(visitor)
      }
    }
    return PathVariablesUsageInfo(usagesByVariableName, isPathVariablesMethodCalled)
  }

  /**
   * Returns an ID only for a successfully resolved call to a named function from a Java or Kotlin
   * library, so user code with the same names never matches.
   */
  private fun KaSession.callableId(element: KtCallExpression): CallableId? {
    val info = element.resolveToCall() ?: return null
    val call = info.successfulFunctionCallOrNull() ?: return null
    val symbol = call.symbol as? KaNamedFunctionSymbol ?: return null
    return if (symbol.origin == KaSymbolOrigin.JAVA_LIBRARY || symbol.origin == KaSymbolOrigin.LIBRARY) symbol.callableId else null
  }

  private fun addUsage(
    usagesByVariableName: MutableMap<String, MutableList<SmartPsiElementPointer<KtStringTemplateExpression>>>,
    stringTemplateExpression: KtStringTemplateExpression,
  ) {
    // Repeated reads of the same name share one list. Each occurrence keeps its own smart pointer,
    // so each can be highlighted even after edits shift the tree.
    usagesByVariableName.computeIfAbsent(stringTemplateExpression.plainContent) { mutableListOf() }
      .add(SmartPointerManager.createPointer(stringTemplateExpression))
  }

  /**
   * Result of one handler walk: literal reads grouped by variable name, plus whether the map
   * accessor was seen.
   */
  private class PathVariablesUsageInfo(
    val usagesByVariableName: Map<String, List<SmartPsiElementPointer<KtStringTemplateExpression>>>,
    val isPathVariablesMethodCalled: Boolean,
  )

  /**
   * Fix option that replaces the whole string literal with a new literal holding `name`.
   */
  class RenamePathVariable(element: KtStringTemplateExpression, internal val name: String) : PsiBasedModCommandAction<KtStringTemplateExpression>(element) {
    override fun perform(context: ActionContext, element: KtStringTemplateExpression): ModCommand {
      return ModCommand.psiUpdate(context) { updater ->
        val writableElement = updater.getWritable(element)
        val factory = KtPsiFactory(element.project)
        val newStringTemplate = factory.createStringTemplate(name)
        writableElement.replace(newStringTemplate)
      }
    }

    override fun getFamilyName(): @Nls String {
      // The target name itself serves as the label, so each entry in the chooser reads as the name
      // to pick.
      return name
    }
  }

  /**
   * Builds one rename option per declared name for the flagged literal.
   */
  private class RenamePathVariableModCommandAction(private val element: KtStringTemplateExpression, names: Collection<String>) : PsiBasedModCommandAction<KtStringTemplateExpression>(element) {
    private val commands = names.map { RenamePathVariable(element, it) }
    override fun perform(context: ActionContext, element: KtStringTemplateExpression): ModCommand {
      // With exactly one declared name the rename applies directly; with several, a chooser titled
      // from the bundle lists them all.
      commands.singleOrNull()?.perform(context)?.let { return it }
      return ModCommand.chooseAction(SpringKotlinBundle.message("spring.kotlin.path.variable.kotlin.router.dsl.inspection.problem.rename"), commands)
    }

    override fun getFamilyName(): @Nls String {
      // With one option the label shows both the old and the new name; otherwise it shows only the
      // literal being renamed.
      return commands.singleOrNull()?.let {
        SpringKotlinBundle.message("spring.kotlin.path.variable.kotlin.router.dsl.inspection.problem.rename.0.1", element.plainContent, it.name)
      } ?: SpringKotlinBundle.message("spring.kotlin.path.variable.kotlin.router.dsl.inspection.problem.rename.0", element.plainContent)
    }
  }
}

private val SPRING_SERVLET_FUNCTION_PACKAGE = FqName("org.springframework.web.servlet.function")

private val SPRING_REACTIVE_FUNCTION_PACKAGE = FqName("org.springframework.web.reactive.function.server")

private val SERVER_REQUEST_CLASS_ID = ClassId(SPRING_SERVLET_FUNCTION_PACKAGE, Name.identifier("ServerRequest"))

private val REACTIVE_REQUEST_CLASS_ID = ClassId(SPRING_REACTIVE_FUNCTION_PACKAGE, Name.identifier("ServerRequest"))

/**
 * Servlet request accessor for a single variable. Its reactive counterpart below differs only in
 * package.
 */
val PATH_VARIABLE_CALLABLE_ID = CallableId(SERVER_REQUEST_CLASS_ID, Name.identifier("pathVariable"))

val PATH_VARIABLES_CALLABLE_ID = CallableId(SERVER_REQUEST_CLASS_ID, Name.identifier("pathVariables"))

val REACTIVE_PATH_VARIABLE_CALLABLE_ID = CallableId(REACTIVE_REQUEST_CLASS_ID, Name.identifier("pathVariable"))

val REACTIVE_PATH_VARIABLES_CALLABLE_ID = CallableId(REACTIVE_REQUEST_CLASS_ID, Name.identifier("pathVariables"))

/**
 * Only the simple names `pathVariable` and `pathVariables` remain after deduplication. They form
 * the pre-filter applied before resolution.
 */
val pathVariableCallableNames = listOf(
    PATH_VARIABLE_CALLABLE_ID, PATH_VARIABLES_CALLABLE_ID, REACTIVE_PATH_VARIABLE_CALLABLE_ID, REACTIVE_PATH_VARIABLES_CALLABLE_ID
).mapTo(HashSet()) { it.callableName.asString() }

// Servlet and reactive versions
val routerDslFunctionClassIds = setOf(
    ClassId(SPRING_SERVLET_FUNCTION_PACKAGE, Name.identifier("RouterFunctionDsl")),
    ClassId(SPRING_REACTIVE_FUNCTION_PACKAGE, Name.identifier("RouterFunctionDsl")),
    ClassId(SPRING_SERVLET_FUNCTION_PACKAGE, Name.identifier("CoRouterFunctionDsl")),
    ClassId(SPRING_REACTIVE_FUNCTION_PACKAGE, Name.identifier("CoRouterFunctionDsl"))
)
