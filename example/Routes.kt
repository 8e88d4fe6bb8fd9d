/*
 * Builds a servlet functional router: one GET route passes path variable "id" as the URL to the
 * injected RestTemplate and returns the User read, another returns path variable "name".
 */
package com.example.users

import org.springframework.context.annotation.Configuration
import org.springframework.web.client.RestTemplate
import org.springframework.web.servlet.function.router

@Configuration
class UserRoutes(private val rest: RestTemplate) {

  fun routes() = router {
    GET("/users/{id}/posts/{postId}") { request ->
      val user = rest.getForObject(request.pathVariable("id"), User::class.java)
      ServerResponse.ok().body(user)
    }
    GET("/users/{id}/friends") { request ->
      ServerResponse.ok().body(request.pathVariable("name"))
    }
  }
}
