// IDE stand-in.
package com.intellij.openapi.project

/**
 * An empty class, where the platform's Project is an interface offering services.
 */
class Project
