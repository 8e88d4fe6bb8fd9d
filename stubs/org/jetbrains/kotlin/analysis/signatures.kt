// IDE stand-in.
package org.jetbrains.kotlin.analysis.api.signatures

import org.jetbrains.kotlin.analysis.api.symbols.*
import org.jetbrains.kotlin.analysis.api.types.*

class KaVariableSignature<out S : KaValueParameterSymbol>(val symbol: S, val returnType: KaType)

class KaFunctionSignature<out S : KaFunctionSymbol>(val symbol: S, val returnType: KaType, val valueParameters: List<KaVariableSignature<KaValueParameterSymbol>>) {
  // Always empty here, whatever the function declares.
  val contextParameters = listOf<KaVariableSignature<KaValueParameterSymbol>>()
}
