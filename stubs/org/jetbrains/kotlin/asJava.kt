// IDE stand-in.
package org.jetbrains.kotlin.asJava

import org.jetbrains.kotlin.asJava.classes.*
import org.jetbrains.kotlin.psi.*

fun KtClassOrObject.toLightClass(): KtLightClass? = KtLightClass(this)
