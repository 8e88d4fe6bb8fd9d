// IDE stand-in.
package com.intellij.microservices.url

class UrlPath(val segments: List<PathSegment>) {
  sealed class PathSegment {
    /**
     * Keeps no text, whereas the platform's Exact segment holds its value.
     */
    class Exact : PathSegment()
    class Variable(val variableName: String?) : PathSegment()
  }
}
