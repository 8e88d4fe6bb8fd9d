// IDE stand-in.
package org.jetbrains.annotations

@Target(AnnotationTarget.TYPE)
annotation class Nls
