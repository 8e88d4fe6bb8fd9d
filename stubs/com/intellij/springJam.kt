// IDE stand-in.
package com.intellij.spring.mvc.jam

enum class RequestMethod { GET, HEAD, POST, PUT, PATCH, DELETE, OPTIONS, TRACE }
