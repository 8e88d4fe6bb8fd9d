package com.intellij.spring.kotlin

import org.jetbrains.kotlin.name.CallableId
import org.jetbrains.kotlin.name.ClassId
import org.jetbrains.kotlin.name.FqName
import org.jetbrains.kotlin.name.Name

private val SPRING_SERVLET_FUNCTION_PACKAGE = FqName("org.springframework.web.servlet.function")

private val SPRING_REACTIVE_FUNCTION_PACKAGE = FqName("org.springframework.web.reactive.function.server")

/**
 * The servlet and reactive request classes share the simple name ServerRequest, so only the
 * package tells them apart.
 */
private val SERVER_REQUEST_CLASS_ID = ClassId(SPRING_SERVLET_FUNCTION_PACKAGE, Name.identifier("ServerRequest"))

private val REACTIVE_REQUEST_CLASS_ID = ClassId(SPRING_REACTIVE_FUNCTION_PACKAGE, Name.identifier("ServerRequest"))

val PATH_VARIABLE_CALLABLE_ID = CallableId(SERVER_REQUEST_CLASS_ID, Name.identifier("pathVariable"))

val PATH_VARIABLES_CALLABLE_ID = CallableId(SERVER_REQUEST_CLASS_ID, Name.identifier("pathVariables"))

val REACTIVE_PATH_VARIABLE_CALLABLE_ID = CallableId(REACTIVE_REQUEST_CLASS_ID, Name.identifier("pathVariable"))

val REACTIVE_PATH_VARIABLES_CALLABLE_ID = CallableId(REACTIVE_REQUEST_CLASS_ID, Name.identifier("pathVariables"))

/**
 * Holds only the simple names, so it has two entries, "pathVariable" and "pathVariables". A name
 * match alone does not tell servlet from reactive calls.
 */
val pathVariableCallableNames = listOf(
    PATH_VARIABLE_CALLABLE_ID, PATH_VARIABLES_CALLABLE_ID, REACTIVE_PATH_VARIABLE_CALLABLE_ID, REACTIVE_PATH_VARIABLES_CALLABLE_ID
).mapTo(HashSet()) { it.callableName.asString() }

// Servlet and reactive versions
val routerDslFunctionClassIds = setOf(
    ClassId(SPRING_SERVLET_FUNCTION_PACKAGE, Name.identifier("RouterFunctionDsl")),
    ClassId(SPRING_REACTIVE_FUNCTION_PACKAGE, Name.identifier("RouterFunctionDsl")),
    ClassId(SPRING_SERVLET_FUNCTION_PACKAGE, Name.identifier("CoRouterFunctionDsl")),
    ClassId(SPRING_REACTIVE_FUNCTION_PACKAGE, Name.identifier("CoRouterFunctionDsl"))
)
