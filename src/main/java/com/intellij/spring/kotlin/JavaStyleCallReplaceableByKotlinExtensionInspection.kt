/*
 * Finds calls to Spring Java library methods that take one java.lang.Class argument, usually
 * written as `Foo::class.java`, and offers to rewrite them as calls to a same-named top-level
 * extension in the method's package with a reified type argument. prepareContext resolves the
 * call, checks its origin and package, picks the single Class parameter and its argument, and
 * stores pointers to the remaining parameter types and the return type. checkReplacedCall then
 * applies the same edit to a copy of the file that has the extension imported, and re-resolves it
 * to confirm the new target. A Context is built only when that check passes, and the quick fix
 * replays the edit on the real file and adds the import.
 */
package com.intellij.spring.kotlin

import com.intellij.codeInspection.ProblemsHolder
import com.intellij.modcommand.ModPsiUpdater
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.SmartPsiElementPointer
import com.intellij.psi.createSmartPointer
import com.intellij.psi.util.PsiTreeUtil
import org.jetbrains.kotlin.analysis.api.KaSession
import org.jetbrains.kotlin.analysis.api.resolution.KaFunctionCall
import org.jetbrains.kotlin.analysis.api.resolution.successfulFunctionCallOrNull
import org.jetbrains.kotlin.analysis.api.signatures.KaVariableSignature
import org.jetbrains.kotlin.analysis.api.symbols.KaNamedFunctionSymbol
import org.jetbrains.kotlin.analysis.api.symbols.KaSymbolOrigin
import org.jetbrains.kotlin.analysis.api.symbols.KaValueParameterSymbol
import org.jetbrains.kotlin.analysis.api.types.KaClassType
import org.jetbrains.kotlin.analysis.api.types.KaType
import org.jetbrains.kotlin.analysis.api.types.KaTypePointer
import org.jetbrains.kotlin.analysis.api.types.createSubstitutor
import org.jetbrains.kotlin.idea.base.psi.KotlinPsiUtils
import org.jetbrains.kotlin.idea.base.psi.imports.addImport
import org.jetbrains.kotlin.idea.codeinsight.api.applicable.inspections.KotlinApplicableInspectionBase
import org.jetbrains.kotlin.idea.codeinsight.api.applicable.inspections.KotlinModCommandQuickFix
import org.jetbrains.kotlin.idea.codeinsights.impl.base.applicators.ApplicabilityRanges
import org.jetbrains.kotlin.idea.imports.KtFileWithReplacedImports
import org.jetbrains.kotlin.name.CallableId
import org.jetbrains.kotlin.name.ClassId
import org.jetbrains.kotlin.name.FqName
import org.jetbrains.kotlin.name.Name
import org.jetbrains.kotlin.psi.KtCallExpression
import org.jetbrains.kotlin.psi.KtClassLiteralExpression
import org.jetbrains.kotlin.psi.KtDotQualifiedExpression
import org.jetbrains.kotlin.psi.KtExpression
import org.jetbrains.kotlin.psi.KtFile
import org.jetbrains.kotlin.psi.KtPsiFactory
import org.jetbrains.kotlin.psi.KtValueArgument
import org.jetbrains.kotlin.psi.KtVisitorVoid
import org.jetbrains.kotlin.psi.psiUtil.addTypeArgument
import org.jetbrains.kotlin.resolve.ImportPath

/**
 * FqName.startsWith compares whole name segments, so only packages at or below this one are
 * accepted.
 */
private val SPRING_FRAMEWORK_PACKAGE_PREFIX = FqName("org.springframework")

private val JAVA_LANG_CLASS = ClassId(FqName("java.lang"), Name.identifier("Class"))

internal class JavaStyleCallReplaceableByKotlinExtensionInspection :
  KotlinApplicableInspectionBase.Simple<KtCallExpression, JavaStyleCallReplaceableByKotlinExtensionInspection.Context>() {

  // Carries the results of analysis to the fix: a pointer to the argument in the analyzed file,
  // the type-argument text (null means none is added), and the extension to import.
  internal class Context(
    val argumentToRemove: SmartPsiElementPointer<KtValueArgument>,
    val typeArgumentToAdd: String?,
    val callableToImport: FqName,
  )

  override fun getProblemDescription(
    element: KtCallExpression,
    context: Context,
  ): String = SpringKotlinBundle.message("spring.kotlin.inspection.replace.class.reference.with.reified.function.call.problem.description")

  override fun getApplicableRanges(element: KtCallExpression): List<TextRange> =
    ApplicabilityRanges.calleeExpression(element)

  // A cheap PSI-only filter that runs before resolution: it needs some argument shaped like
  // `X::class.something`; the selector name is checked later.
  override fun isApplicableByPsi(element: KtCallExpression): Boolean =
    element.valueArguments.any { it.isClassLiteralArgument() }

  override fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean) = object : KtVisitorVoid() {
    override fun visitCallExpression(expression: KtCallExpression) {
      // Each call is handed to visitTargetElement, which runs the PSI filter and then
      // prepareContext.
      visitTargetElement(expression, holder, isOnTheFly)
    }
  }

  override fun KaSession.prepareContext(element: KtCallExpression): Context? {
    val resolvedCall = element.resolveToCall() ?: return null
    val functionCall = resolvedCall.successfulFunctionCallOrNull() ?: return null

    val symbol = functionCall.symbol as? KaNamedFunctionSymbol ?: return null
    // Only members compiled from Java library classes qualify; a null className below rules out
    // top-level functions.
    if (symbol.origin != KaSymbolOrigin.JAVA_LIBRARY) return null

    val callableId = symbol.callableId ?: return null
    if (!callableId.packageName.startsWith(SPRING_FRAMEWORK_PACKAGE_PREFIX) ||
        callableId.className == null
    ) return null

    val callSignature = functionCall.partiallyAppliedSymbol.signature
    // Exactly one Class-typed parameter is required. `getBean(String, Class<T>)` qualifies, while
    // a method with two Class parameters is rejected.
    val (javaClassParams, nonJavaClassParamSignatures) = callSignature.valueParameters.partition { it.isJavaLangClass() }
    if (javaClassParams.size != 1) return null

    // The key is the argument expression the caller wrote; it must be the only argument mapped to
    // a Class-typed parameter.
    val argumentExpressionToRemove = functionCall.argumentMapping.entries.singleOrNull { it.value.isJavaLangClass() }?.key
                                     ?: return null

    // Pointers let these types outlive this session and be restored inside the separate analysis
    // of the copied file.
    val originalCallTypes = FunctionCallTypes(nonJavaClassParamSignatures.map { it.returnType.createPointer() }, callSignature.returnType.createPointer())

    // Removal works on the whole KtValueArgument wrapper, not just its expression.
    val valueArgumentToRemove = PsiTreeUtil.getParentOfType(argumentExpressionToRemove, KtValueArgument::class.java, true) ?: return null

    // Null when the call already has explicit type arguments or the argument isn't
    // `X::class.java`. The rewritten call must then resolve without an added type argument.
    val typeArgumentString = extractTypeArgumentString(element, argumentExpressionToRemove)

    // For example, `org.springframework.beans.factory/BeanFactory.getBean` becomes
    // `org.springframework.beans.factory.getBean`, because the class name is dropped.
    val replacementExtensionFqName = buildExtensionFqNameFrom(callableId)

    if (!checkReplacedCall(element, valueArgumentToRemove, replacementExtensionFqName, typeArgumentString, originalCallTypes)) return null

    return Context(
      valueArgumentToRemove.createSmartPointer(),
      typeArgumentToAdd = typeArgumentString,
      callableToImport = replacementExtensionFqName,
    )
  }

  context(_: KaSession)
  // This uses a subtype test, so any Class-typed parameter counts whatever its type argument.
  private fun KaVariableSignature<KaValueParameterSymbol>.isJavaLangClass(): Boolean {
    return this.symbol.returnType.isSubtypeOf(JAVA_LANG_CLASS)
  }

  private fun KtValueArgument.isClassLiteralArgument() =
    (argumentExpression?.let { KotlinPsiUtils.safeDeparenthesize(it) } as? KtDotQualifiedExpression)?.receiverExpression is KtClassLiteralExpression

  // For `Foo::class.java` this returns "Foo", the text left of `::class`, unchanged.
  private fun extractTypeArgumentString(callExpression: KtCallExpression, argumentExpression: KtExpression): String? {
    if (callExpression.typeArgumentList != null) return null

    val deparenthesizedArg = KotlinPsiUtils.safeDeparenthesize(argumentExpression) as? KtDotQualifiedExpression ?: return null
    val classLiteralLhs = (deparenthesizedArg.receiverExpression as? KtClassLiteralExpression)
                            ?.receiverExpression
                          ?: return null

    // Other selectors such as `javaObjectType` give null, so no type argument is added.
    if (deparenthesizedArg.selectorExpression?.text != "java") return null

    return classLiteralLhs.text
  }

  private fun buildExtensionFqNameFrom(classMemberCallableId: CallableId): FqName {
    return classMemberCallableId.packageName.child(classMemberCallableId.callableName)
  }

  internal class FunctionCallTypes(
    val substitutedParamTypes: List<KaTypePointer<KaType>>,
    val substitutedReturnType: KaTypePointer<KaType>,
  )

  private fun checkReplacedCall(
    ktCallExpression: KtCallExpression,
    valueArgument: KtValueArgument,
    replacementExtensionFqName: FqName,
    typeArgumentString: String?,
    originalCallTypes: FunctionCallTypes,
  ): Boolean {
    /**
     * It stays false if any lookup or resolution inside the lambdas below bails out.
     */
    var isReplaceable = false
    val originalFile = ktCallExpression.containingKtFile

    /**
     * All edits happen on this copy with the extension imported, so the user's file is never
     * touched during the check.
     */
    val fileForAnalysis = KtFileWithReplacedImports.createFrom(originalFile)
    fileForAnalysis.withExtraImport(replacementExtensionFqName) {
      // The edits need the copy's counterparts of the original elements; if either one can't be
      // found, the check fails.
      val callCopy = fileForAnalysis.findMatchingElement(ktCallExpression) ?: return@withExtraImport
      val valueArgumentCopy = fileForAnalysis.findMatchingElement(valueArgument) ?: return@withExtraImport
      // This mirrors applyFix step for step, so resolution sees exactly the code the fix would
      // produce.
      callCopy.valueArgumentList?.removeArgument(valueArgumentCopy)
      callCopy.addTypeArgument(typeArgumentString)

      fileForAnalysis.analyze {
        val replacedCall = callCopy.resolveToCall()?.successfulFunctionCallOrNull() ?: return@analyze
        // The new target must be an extension, have at least one reified type parameter, and keep
        // types compatible with the original call.
        isReplaceable = replacedCall.symbol.isExtension &&
                        replacedCall.symbol.typeParameters.any { it.isReified } &&
                        replacedCall.callTypesMatchAfterReplacement(originalCallTypes)
      }
    }
    return isReplaceable
  }

  // Does nothing when the text is null.
  internal fun KtCallExpression.addTypeArgument(typeArgumentString: String?) {
    if (typeArgumentString != null) {
      val typeArgument = KtPsiFactory(this.project).createTypeArgument(typeArgumentString)
      addTypeArgument(typeArgument)
    }
  }

  context(_: KaSession)
  private fun KaFunctionCall<*>.callTypesMatchAfterReplacement(
    originalTypes: FunctionCallTypes,
  ): Boolean {
    val substitutedParamTypes = this.partiallyAppliedSymbol.signature.valueParameters.map { it.returnType }
    // The replacement must have as many value parameters as the original had besides its Class
    // one. For `getBean(String, Class<T>)` that is exactly one.
    if (substitutedParamTypes.size != originalTypes.substitutedParamTypes.size) return false

    val substitutedReturnType = this.partiallyAppliedSymbol.signature.returnType
    // A target with context parameters is never accepted.
    if (this.partiallyAppliedSymbol.signature.contextParameters.isNotEmpty()) return false

    // A pointer that can't be restored yields null, and null is treated as a mismatch.
    val returnTypeMatches = originalTypes.substitutedReturnType.restore()
      ?.let { substitutedReturnType.semanticallyEquals(it) }
    if (returnTypeMatches != true) return false

    val restoredOriginalTypes = originalTypes.substitutedParamTypes.map { it.restore() }
    // Parameters are paired by position, and every pair must be suitable.
    return substitutedParamTypes.zip(restoredOriginalTypes)
      .all { (parameterType, originalType) ->
        originalType?.let { parameterType.isParameterTypeSuitable(originalType) } == true
      }
  }

  context(_: KaSession)
  private fun KaType.isParameterTypeSuitable(originalType: KaType): Boolean {
    // A new parameter type is accepted if it is a subtype of the original one or a function type
    // equal to the original SAM interface's function form.
    return isSubtypeOf(originalType) || isCompatibleWithSamParameter(originalType)
  }

  context(_: KaSession)
  private fun KaType.isCompatibleWithSamParameter(originalType: KaType): Boolean {
    // Handles a Java functional interface on the original side against a Kotlin function type on
    // the new side.
    if (!originalType.isFunctionalInterface) return false

    // The lower bound strips Java's flexible nullability so the class symbol can be read.
    val originalSamClassType = originalType.lowerBoundIfFlexible() as? KaClassType ?: return false
    val originalSamConstructor = originalSamClassType.symbol.samConstructor ?: return false
    if (originalSamConstructor.valueParameters.size != 1) return false

    // For `Consumer<String>`, the SAM constructor's parameter `(T) -> Unit` with T mapped to
    // String gives `(String) -> Unit`, which must equal this type.
    val originalSamFunctionalType = originalSamConstructor.valueParameters.single().returnType
    // A star projection has no type, so its type parameter stays unsubstituted.
    val originalTypeArgs = originalSamClassType.typeArguments.map { it.type }
    val mapping = originalSamConstructor.typeParameters.zip(originalTypeArgs)
      .mapNotNull { (typeParameter, type) -> type?.let { typeParameter to it } }.toMap()

    val samAsSubstitutedFunctionalType = createSubstitutor(mapping).substitute(originalSamFunctionalType)
    return samAsSubstitutedFunctionalType.semanticallyEquals(this)
  }

  override fun createQuickFix(
    element: KtCallExpression,
    context: Context,
  ): KotlinModCommandQuickFix<KtCallExpression> = object : KotlinModCommandQuickFix<KtCallExpression>() {
    override fun getFamilyName(): String {
      return SpringKotlinBundle.message("spring.kotlin.inspection.replace.class.reference.with.reified.function.call.quick.fix")
    }

    override fun applyFix(
      project: Project,
      element: KtCallExpression,
      updater: ModPsiUpdater,
    ) {
      // If the pointer no longer resolves, the fix leaves the file unchanged.
      val nonPhysicalArgToRemove = context.argumentToRemove.element ?: return
      // The context points into the analyzed file, so getWritable maps it to the copy the updater
      // actually edits.
      val realArgToRemove = updater.getWritable(nonPhysicalArgToRemove)

      element.valueArgumentList?.removeArgument(realArgToRemove)
      element.addTypeArgument(context.typeArgumentToAdd)

      // The parent of the extension's name is its package, e.g.
      // `org.springframework.beans.factory`. An existing star import of that package already makes
      // the extension visible.
      if (!context.callableToImport.parent().isCoveredByStarImport(element.containingKtFile)) {
        element.containingKtFile.addImport(context.callableToImport)
      }
    }
  }

  internal fun FqName.isCoveredByStarImport(file: KtFile): Boolean {
    // Only an exact star-import path of this name matches; an explicit import of the same callable
    // isn't detected here.
    return file.importDirectives.any { it.importPath == ImportPath(this, true) }
  }
}
