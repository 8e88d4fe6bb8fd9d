// IDE stand-in, see README.
package org.jetbrains.kotlin.allopen.fir

class FirAllOpenExtensionRegistrar
