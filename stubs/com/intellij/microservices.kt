// IDE stand-in, see README.
package com.intellij.microservices.url

class UrlPath(val segments: List<PathSegment>) {
  sealed class PathSegment {
    class Exact(val value: String) : PathSegment()
    class Variable(val variableName: String?) : PathSegment()
  }
}
