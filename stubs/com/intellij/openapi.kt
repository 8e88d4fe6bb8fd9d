// IDE stand-in.
package com.intellij.openapi.project

import com.intellij.openapi.module.*

class Project
