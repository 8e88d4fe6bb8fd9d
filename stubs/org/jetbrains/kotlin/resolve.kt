// IDE stand-in.
package org.jetbrains.kotlin.resolve

import org.jetbrains.kotlin.name.*

data class ImportPath(val fqName: FqName, val isAllUnder: Boolean)
