// IDE stand-in.
package com.intellij.spring.mvc.model

import com.intellij.microservices.url.*

object springFrameworkUrlPathSpecification {
  fun parsePath(path: String) = UrlPath(path.split('/').map {
    if (it.startsWith("{") && it.endsWith("}")) UrlPath.PathSegment.Variable(it.trim('{', '}', '*').substringBefore(':')) else UrlPath.PathSegment.Exact()
  })
}
