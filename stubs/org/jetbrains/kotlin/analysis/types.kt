// IDE stand-in. A function type is the class type kotlin.FunctionN.
package org.jetbrains.kotlin.analysis.api.types

import org.jetbrains.kotlin.analysis.api.symbols.*
import org.jetbrains.kotlin.name.*

sealed class KaType {
  // Only equal types and kotlin.Any count as supertypes here, unlike the Analysis API, which also
  // follows inheritance.
  fun isSubtypeOf(other: KaType) = this == other || other == KaClassType("kotlin.Any")

  fun isSubtypeOf(classId: ClassId) = this is KaClassType && fqName == "${classId.asSingleFqName()}"
  fun semanticallyEquals(other: KaType) = this == other
  val isFunctionalInterface get() = this is KaClassType && symbol.psi?.isFun == true
  fun lowerBoundIfFlexible() = this
  fun createPointer() = KaTypePointer(this)
}

data class KaClassType(val fqName: String, val typeArguments: List<KaTypeProjection> = listOf(), val isExtensionFunctionType: Boolean = false) : KaType() {
  val symbol get() = KaClassSymbol(fqName)
}

data class KaTypeParameterType(val symbol: KaTypeParameterSymbol) : KaType()

data class KaTypeProjection(val type: KaType?)

class KaTypePointer<out T : KaType>(private val type: T) {
  fun restore(): T? = type
}

class KaSubstitutor(private val mapping: Map<KaTypeParameterSymbol, KaType>) {
  fun substitute(type: KaType): KaType = when (type) {
    is KaTypeParameterType -> mapping[type.symbol] ?: type
    is KaClassType -> type.copy(typeArguments = type.typeArguments.map { KaTypeProjection(it.type?.let(::substitute)) })
  }
}

fun createSubstitutor(mappings: Map<KaTypeParameterSymbol, KaType>) = KaSubstitutor(mappings)
