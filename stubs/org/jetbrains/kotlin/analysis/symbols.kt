// IDE stand-in. Symbols of declarations of the file or of the Spring API index.
package org.jetbrains.kotlin.analysis.api.symbols

import org.jetbrains.kotlin.analysis.api.*
import org.jetbrains.kotlin.analysis.api.types.*
import org.jetbrains.kotlin.name.*
import org.jetbrains.kotlin.psi.*

enum class KaSymbolOrigin { SOURCE, LIBRARY, JAVA_LIBRARY }

data class KaTypeParameterSymbol(private val psi: KtTypeParameter) {
  val isReified get() = psi.isReified
}

class KaValueParameterSymbol(val name: Name, val returnType: KaType)

open class KaFunctionSymbol(val typeParameters: List<KaTypeParameterSymbol>, val valueParameters: List<KaValueParameterSymbol>, val returnType: KaType) {
  open val isExtension = false
}

class KaNamedFunctionSymbol(val origin: KaSymbolOrigin, val callableId: CallableId?, override val isExtension: Boolean, function: KaFunctionSymbol) :
  KaFunctionSymbol(function.typeParameters, function.valueParameters, function.returnType)

class KaClassSymbol(val fqName: String) {
  val psi = Resolver.classDeclaration(fqName)

  val samConstructor: KaFunctionSymbol?
    get() {
      // Found only for a fun interface declared in the index, and null for any other class,
      // whereas the Analysis API finds SAM constructors for fun interfaces and Java functional
      // interfaces from any source.
      val method = Resolver.function(psi?.takeIf { it.isFun }?.all<KtNamedFunction>()?.single() ?: return null)
      val typeParameters = psi.typeParameters.map(::KaTypeParameterSymbol)
      val functionType = Resolver.functionType(method.valueParameters.map { it.returnType } + method.returnType)
      val type = KaClassType(fqName, typeParameters.map { KaTypeProjection(KaTypeParameterType(it)) })
      return KaFunctionSymbol(typeParameters, listOf(KaValueParameterSymbol(Name("function"), functionType)), type)
    }
}
