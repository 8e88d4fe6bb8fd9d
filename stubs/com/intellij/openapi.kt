// IDE stand-in, see README.
package com.intellij.openapi.project

import com.intellij.openapi.module.*

class Project
