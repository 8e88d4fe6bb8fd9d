// IDE stand-in.
package org.jetbrains.annotations

@Target(AnnotationTarget.TYPE, AnnotationTarget.FUNCTION, AnnotationTarget.VALUE_PARAMETER)
annotation class Nls
