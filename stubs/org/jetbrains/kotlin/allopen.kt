// IDE stand-in.
package org.jetbrains.kotlin.allopen.fir

/**
 * Empty here, while the compiler's registrar sets up the all-open extensions.
 */
class FirAllOpenExtensionRegistrar
