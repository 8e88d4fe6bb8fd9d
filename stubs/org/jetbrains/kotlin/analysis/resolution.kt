// IDE stand-in.
package org.jetbrains.kotlin.analysis.api.resolution

import org.jetbrains.kotlin.analysis.api.signatures.*
import org.jetbrains.kotlin.analysis.api.symbols.*
import org.jetbrains.kotlin.psi.*

class KaPartiallyAppliedFunctionSymbol<out S : KaFunctionSymbol>(val signature: KaFunctionSignature<S>)

class KaFunctionCall<out S : KaFunctionSymbol>(val partiallyAppliedSymbol: KaPartiallyAppliedFunctionSymbol<S>, val argumentMapping: Map<KtExpression, KaVariableSignature<KaValueParameterSymbol>>) {
  val symbol: S get() = partiallyAppliedSymbol.signature.symbol
}

class KaCallInfo(val call: KaFunctionCall<*>)

/**
 * Always returns the call; the Analysis API gives null when resolution failed.
 */
fun KaCallInfo.successfulFunctionCallOrNull(): KaFunctionCall<*>? = call

val <S : KaFunctionSymbol> KaFunctionCall<S>.symbol: S get() = partiallyAppliedSymbol.signature.symbol
