// IDE stand-in. Calls resolve by name against the file and an index of the Spring API.
package org.jetbrains.kotlin.analysis.api

import com.intellij.openapi.project.*
import com.intellij.psi.*
import com.intellij.spring.mvc.jam.*
import org.jetbrains.kotlin.analysis.api.resolution.*
import org.jetbrains.kotlin.analysis.api.signatures.*
import org.jetbrains.kotlin.analysis.api.symbols.*
import org.jetbrains.kotlin.analysis.api.types.*
import org.jetbrains.kotlin.name.*
import org.jetbrains.kotlin.psi.*
import org.jetbrains.kotlin.resolve.*

class KaSession {
  // Resolves only call expressions, by name against this file and the index, and gives null when
  // nothing binds, where the Analysis API resolves any call element and reports failures as error
  // call infos.
  fun KtElement.resolveToCall() = (this as? KtCallExpression)?.let(Resolver::call)?.let(::KaCallInfo)
}

/**
 * Ignores the use-site element and runs the action at once in a new session.
 */
fun <R> analyze(useSiteElement: PsiElement, action: KaSession.() -> R): R = KaSession().action()

private fun routers(pkg: String, vararg routers: String) = "package $pkg\n" + routers.joinToString("") { router ->
  val dsl = router.replaceFirstChar(Char::uppercase) + "FunctionDsl"
  "fun $router(routes: $dsl.() -> Unit): RouterFunction\nclass $dsl {\n  fun path(pattern: String): RequestPredicate\n" +
    RequestMethod.entries.joinToString("") { "  fun $it(pattern: String, f: (ServerRequest) -> ServerResponse)\n" } + "}\n"
} + "@JavaClass interface ServerRequest {\n  fun pathVariable(name: String): String\n  fun pathVariables(): Map<String, String>\n}"

/** `@JavaClass`: compiled from Java. */
private val INDEX = listOf(
  "package org.springframework.web.client\n@JavaClass class RestTemplate { fun <T> getForObject(url: String, responseType: Class<T>): T }\n" +
    "inline fun <reified T> RestTemplate.getForObject(url: String): T",
  "package org.springframework.context.support\nimport java.util.function.Supplier\n" +
    "@JavaClass class GenericApplicationContext { fun <T> registerBean(beanClass: Class<T>, supplier: Supplier<T>) }\n" +
    "inline fun <reified T> GenericApplicationContext.registerBean(function: () -> T)",
  "package java.util.function\n@JavaClass fun interface Supplier<T> { fun get(): T }",
  routers("org.springframework.web.servlet.function", "router"),
  routers("org.springframework.web.reactive.function.server", "router", "coRouter"),
)

/**
 * Only these names resolve without an import, whereas Kotlin imports whole packages such as
 * kotlin.* and java.lang.* by default.
 */
private val DEFAULT_IMPORTS = "kotlin.Any kotlin.String java.lang.Class".split(" ").associateBy { it.substringAfterLast('.') }

internal object Resolver {
  private val index by lazy { INDEX.map { KtPsiFactory(Project()).createFile("", it) } }

  fun classDeclaration(fqName: String) = index.firstNotNullOfOrNull { f ->
    f.declarations.filterIsInstance<KtClassOrObject>().firstOrNull { "${f.packageFqName.child(Name(it.name!!))}" == fqName }
  }

  private fun className(name: String, file: KtFile): String {
    val imports = file.importDirectives.map { it.importPath }
    imports.firstOrNull { !it.isAllUnder && it.fqName.shortName().asString() == name }?.let { return "${it.fqName}" }
    val packages = (listOf(file.packageFqName) + imports.filter { it.isAllUnder }.map { it.fqName }).map { "${it.child(Name(name))}" }
    return if ('.' in name) name else packages.firstOrNull { classDeclaration(it) != null } ?: DEFAULT_IMPORTS[name] ?: packages[0]
  }

  fun functionType(types: List<KaType>, hasReceiver: Boolean = false) = KaClassType("kotlin.Function${types.size - 1}", types.map(::KaTypeProjection), hasReceiver)

  fun type(t: KtTypeReference): KaType {
    t.functionParameters?.let { return functionType((listOfNotNull(t.receiver) + it + t.returnType!!).map(::type), t.receiver != null) }
    generateSequence<PsiElement>(t) { it.parent }.flatMap { (it as? KtDeclaration)?.typeParameters.orEmpty() }
      .firstOrNull { it.name == t.name }?.let { return KaTypeParameterType(KaTypeParameterSymbol(it)) }
    return KaClassType(className(t.name, t.containingKtFile), t.arguments.map { KaTypeProjection(it?.let(::type)) })
  }

  fun function(f: KtNamedFunction): KaNamedFunctionSymbol {
    val file = f.containingKtFile
    val owner = f.parent as? KtClassOrObject
    val origin = when {
      file !in index -> KaSymbolOrigin.SOURCE
      owner?.annotationEntries?.any { it.shortName == "JavaClass" } == true -> KaSymbolOrigin.JAVA_LIBRARY
      else -> KaSymbolOrigin.LIBRARY
    }
    val parameters = f.valueParameters.map { KaValueParameterSymbol(Name(it.name!!), type(it.typeReference!!)) }
    return KaNamedFunctionSymbol(origin, CallableId(file.packageFqName, owner?.let { FqName(it.name!!) }, Name(f.name!!)), f.receiverTypeReference != null,
      KaFunctionSymbol(f.typeParameters.map(::KaTypeParameterSymbol), parameters, f.typeReference?.let(::type) ?: KaClassType("kotlin.Unit")))
  }

  /** Receivers' members and extensions, then top-level functions; the first that fits. */
  fun call(call: KtCallExpression): KaFunctionCall<KaNamedFunctionSymbol>? {
    val name = (call.calleeExpression as? KtNameReferenceExpression)?.referencedName ?: return null
    val file = call.containingKtFile
    val qualified = (call.parent as? KtDotQualifiedExpression)?.takeIf { it.selectorExpression === call }
    // Visible: same package, an import of the name or its package, or an extra import.
    val visible = index.filter { f ->
      val fqName = f.packageFqName.child(Name(name))
      f.packageFqName == file.packageFqName || fqName in file.extraImports ||
        file.importDirectives.any { it.importPath == ImportPath(fqName, false) || it.importPath == ImportPath(f.packageFqName, true) }
    }.flatMap { f -> f.declarations.filterIsInstance<KtNamedFunction>().filter { it.name == name } }
    val receivers = if (qualified != null) listOfNotNull(typeOf(qualified.receiverExpression)) else implicitReceivers(call)
    val candidates = receivers.flatMap { r ->
      (r as? KaClassType)?.symbol?.psi?.declarations.orEmpty().filter { it is KtNamedFunction && it.name == name } +
        visible.filter { f -> f.receiverTypeReference?.let { r.isSubtypeOf(type(it)) } == true }
    } + if (qualified != null) emptyList() else (file.declarations + visible.filter { it.receiverTypeReference == null })
      .filter { it is KtNamedFunction && it.name == name }
    // Takes the first candidate that binds, members before extensions before top-level functions,
    // with no ranking by most specific overload as in Kotlin.
    return candidates.firstNotNullOfOrNull { bind(call, function(it as KtNamedFunction)) }
  }

  /** Type parameters come from type arguments, argument types, an expected type. */
  private fun bind(call: KtCallExpression, symbol: KaNamedFunctionSymbol): KaFunctionCall<KaNamedFunctionSymbol>? {
    val arguments = call.valueArguments
    val typeArguments = call.typeArgumentList?.arguments.orEmpty()
    val typeParameters = symbol.typeParameters
    // Argument and parameter counts must match exactly, so default values and varargs are not
    // handled.
    if (arguments.size != symbol.valueParameters.size || typeArguments.isNotEmpty() && typeArguments.size != typeParameters.size) return null
    val parameters = arguments.mapIndexed { i, a -> symbol.valueParameters.firstOrNull { it.name.asString() == a.name } ?: symbol.valueParameters[i] }
    val mapping = mutableMapOf<KaTypeParameterSymbol, KaType>()
    typeParameters.zip(typeArguments).forEach { (p, a) -> mapping[p] = type(a.typeReference ?: return null) }
    arguments.zip(parameters).forEach { (a, p) -> typeOf(a.argumentExpression)?.let { infer(p.returnType, it, mapping) } }
    ((call.parent as? KtDotQualifiedExpression ?: call).parent as? KtProperty)?.typeReference?.let { infer(symbol.returnType, type(it), mapping) }
    val substitutor = createSubstitutor(mapping)
    val signature = { p: KaValueParameterSymbol -> KaVariableSignature(p, substitutor.substitute(p.returnType)) }
    return KaFunctionCall(
      KaPartiallyAppliedFunctionSymbol(KaFunctionSignature(symbol, substitutor.substitute(symbol.returnType), symbol.valueParameters.map(signature))),
      arguments.zip(parameters).associate { (a, p) -> a.argumentExpression!! to signature(p) },
    )
  }

  private fun infer(parameter: KaType, argument: KaType, mapping: MutableMap<KaTypeParameterSymbol, KaType>) {
    // Keeps the first type found for each type parameter and descends only into identical class
    // names, with no subtyping or constraint solving.
    if (parameter is KaTypeParameterType) mapping.putIfAbsent(parameter.symbol, argument)
    if (parameter is KaClassType && argument is KaClassType && parameter.fqName == argument.fqName) {
      parameter.typeArguments.zip(argument.typeArguments).forEach { (p, a) -> if (p.type != null && a.type != null) infer(p.type, a.type, mapping) }
    }
  }

  private fun expectedType(lambda: KtLambdaExpression): KaClassType? {
    val argument = lambda.parent as? KtValueArgument
    val call = (if (argument is KtLambdaArgument) argument.parent else argument?.parent?.parent) as? KtCallExpression ?: return null
    return call(call)?.argumentMapping?.get(lambda)?.returnType as? KaClassType
  }

  private fun implicitReceivers(e: PsiElement) = generateSequence(e.parent) { it.parent }.filterIsInstance<KtLambdaExpression>()
    .mapNotNull { l -> expectedType(l)?.takeIf { it.isExtensionFunctionType }?.typeArguments?.first()?.type }.toList()

  /**
   * Only these expression kinds get a type here; Kotlin types every expression.
   */
  private fun typeOf(e: KtExpression?): KaType? = when (e) {
    is KtStringTemplateExpression -> KaClassType("kotlin.String")
    is KtParenthesizedExpression -> typeOf(e.expression)
    is KtDotQualifiedExpression -> (e.receiverExpression as? KtClassLiteralExpression)?.takeIf { e.selectorExpression?.text in setOf("java", "javaObjectType") }
      ?.let { KaClassType("java.lang.Class", listOf(KaTypeProjection(KaClassType(className(it.receiverExpression!!.text, e.containingKtFile))))) }
      ?: typeOf(e.selectorExpression)
    is KtCallExpression -> call(e)?.partiallyAppliedSymbol?.signature?.returnType
    is KtNameReferenceExpression -> declarationType(e)
    else -> null
  }

  private fun declarationType(reference: KtNameReferenceExpression): KaType? {
    val name = reference.referencedName
    for (scope in generateSequence(reference.parent) { it.parent }) {
      if (scope is KtLambdaExpression) {
        // A lambda without declared parameters is taken to have it at index 0, whatever the
        // expected number of parameters.
        val i = scope.valueParameters.map { it.name }.ifEmpty { listOf("it") }.indexOf(name)
        if (i < 0) continue
        scope.valueParameters.getOrNull(i)?.typeReference?.let { return type(it) }
        val functionType = expectedType(scope) ?: return null
        return functionType.typeArguments.drop(if (functionType.isExtensionFunctionType) 1 else 0).getOrNull(i)?.type
      }
      val declaration = scope.all<KtDeclaration>().firstOrNull { (it is KtParameter || it is KtProperty) && it.name == name } ?: continue
      return declaration.typeReference?.let(::type) ?: typeOf((declaration as? KtProperty)?.initializer)
    }
    return null
  }
}
