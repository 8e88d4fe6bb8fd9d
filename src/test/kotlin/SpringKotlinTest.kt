/*
 * Drives the plug-in through PluginHost: each helper wraps a snippet in a small Kotlin file, opens
 * it in a fresh module with the given libraries and compiler plugins, and returns what the
 * registered inspections report. check keeps the opened file in the shared file field, so
 * firstStatement and applyFix always act on the latest check.
 */
package com.intellij.spring.kotlin

import com.intellij.codeInspection.*
import com.intellij.ide.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import java.io.*

class SpringKotlinTest {
  private val host = PluginHost()
  // Set so the field has a value before the first check replaces it.
  private var file = host.openFile("", setOf())
  private val none = listOf<ProblemDescriptor>()
  // The line that call and route put right after the opening brace.
  private val firstStatement get() = file.text.substringAfter("{\n  ").substringBefore("\n")

  private fun check(code: String, libraries: Set<String>, plugins: Set<String> = setOf()) =
    host.openFile(code, libraries, plugins).let { file = it; host.inspect(it).map { problem -> problem.second } }

  // fetch has the shape of getForObject but is declared in the file, so a call to it must not be
  // reported.
  private fun call(statement: String, import: String = "org.springframework.web.client.RestTemplate") = check(
    "import $import\nimport org.springframework.context.support.GenericApplicationContext\n\n" +
      "fun f(rest: RestTemplate, ctx: GenericApplicationContext) {\n  $statement\n}\nfun <T> fetch(url: String, type: Class<T>): T = TODO()",
    setOf("spring-web"),
  )

  // The DSL is called by the last segment of its name, so the default writes router { ... }.
  private fun route(route: String, web: String = "webmvc", dsl: String = "servlet.function.router", extra: String = "") = check(
    "import org.springframework.web.$dsl\nimport org.springframework.web.servlet.function.ServerRequest\n" +
      "fun routes() = ${dsl.substringAfterLast('.')} {\n  $route\n}\n$extra",
    setOf("spring-$web"),
  )

  private fun plugin(code: String = "@Configuration class Config", libraries: Set<String> = setOf("spring-context"), plugins: Set<String> = setOf()) =
    check(code, libraries, plugins)

  @Test
  fun `the host starts the plug-in on the example`() {
    val (out, console) = ByteArrayOutputStream() to System.out
    System.setOut(PrintStream(out))
    main(arrayOf("--libs", "spring-context,spring-webmvc", "--fix", "example/Routes.kt"))
    System.setOut(console)
    val expected = listOf("JavaStyleCallReplaceableByKotlinExtensionInspection 12:23", """Cannot resolve path variable "name"""", "SpringCompilerPluginInspection 1:1", "getForObject<User>(")
    // Passes only when every fragment appears in the output, in any order.
    assertEquals(expected, expected.filter { it in "$out" })
  }

  @Test
  fun `replaces a Java-style call by the reified extension`() {
    val problem = call("""rest.getForObject("/users/1", User::class.java)""").single()
    assertEquals("getForObject", problem.psiElement.text.substring(problem.rangeInElement.startOffset, problem.rangeInElement.endOffset))
    // The fix must add the extension's import right after the GenericApplicationContext import.
    val expected = file.text.replace("Context\n", "Context\nimport org.springframework.web.client.getForObject\n")
    host.applyFix(problem)
    assertEquals(expected.replace("""getForObject("/users/1", User::class.java)""", """getForObject<User>("/users/1")"""), file.text)
  }

  @Test
  fun `adds a type argument only for X class java without type arguments, takes a lambda for a SAM, and reports nothing when no extension fits`() {
    // null means no report and no change; an expected type makes the type argument unnecessary,
    // while an Int mismatch, a function from the file and a non-literal Class are left alone.
    for ((statement, fixed) in listOf(
      """val user: User = rest.getForObject("/u", User::class.javaObjectType)""" to """val user: User = rest.getForObject("/u")""",
      """rest.getForObject<Any>("/u", User::class.java)""" to """rest.getForObject<Any>("/u")""",
      "ctx.registerBean(User::class.java) { User() }" to "ctx.registerBean<User>() { User() }",
      """val n: Int = rest.getForObject("/u", User::class.javaObjectType)""" to null,
      """fetch("/u", User::class.java)""" to null,
      """rest.getForObject("/u", type)""" to null,
    )) {
      call(statement).forEach { host.applyFix(it) }
      assertEquals(fixed ?: statement, firstStatement)
    }
    // The star import already covers the extension, so the file keeps its two imports.
    host.applyFix(call("""rest.getForObject("/u", (User::class.java))""", "org.springframework.web.client.*").single())
    assertEquals(2, file.importDirectives.size)
  }

  @Test
  fun `reports unread and undeclared path variables`() {
    // postId is declared but never read, and name is read but never declared.
    val (unread, undeclared) = route("GET(\"/users/{id}/posts/{postId}\") { request ->\n request.pathVariable(\"id\")\n request.pathVariable(\"name\")\n}")
    assertEquals(listOf(ProblemHighlightType.WEAK_WARNING, """"/users/{id}/posts/{postId}"""", """Path variable "postId" is never read"""),
                 listOf(unread.highlightType, unread.psiElement.text, unread.descriptionTemplate))
    assertEquals(""""name"""", undeclared.psiElement.text)
  }

  @Test
  fun `path variable rules`() {
    // Without spring-webmvc nothing is checked.
    assertEquals(none, route("""GET("/{id}") { it.pathVariable("x") }""", web = "context"))
    assertEquals(listOf(""""x""""), route("""GET("/{id}") { it.pathVariables()["x"] }""").map { it.psiElement.text })
    // A handler reference is followed into the body of show.
    val handler = route("""GET("/{id}", ::show)""", extra = """fun show(request: ServerRequest) = request.pathVariable("x")""")
    assertEquals(listOf(""""/{id}"""", """"x""""), handler.map { it.psiElement.text })
    assertEquals(2, route("""GET("/{id}") { it.pathVariable("x") }""", "webflux", "reactive.function.server.coRouter").size)
    assertEquals(none, route("""path("/{id}")"""))
    // A GET declared in the file is not the DSL, so nothing is reported.
    assertEquals(none, route("", extra = """fun GET(path: String, f: () -> Unit) {}${"\n"}val x = GET("/{id}") { }"""))
  }

  @Test
  fun `renames an undeclared path variable, through a chooser when several are declared`() {
    host.applyFix(route("""GET("/{id}") { it.pathVariable("name") }""").last())
    assertEquals("""GET("/{id}") { it.pathVariable("id") }""", firstStatement)
    var choices = listOf<String>()
    // With two candidates the fix asks the chooser, and this chooser picks b.
    host.applyFix(route("""GET("/{a}/{b}") { it.pathVariable("c") }""").last()) { title, actions ->
      choices = listOf(title) + actions.map { it.getFamilyName() }
      actions[1]
    }
    assertEquals(listOf("Rename to", "a", "b"), choices)
    assertEquals("""GET("/{a}/{b}") { it.pathVariable("b") }""", firstStatement)
  }

  @Test
  fun `asks for the spring compiler plugin, and its fix adds it`() {
    host.applyFix(plugin().single())
    // The fix adds spring to the module, after which nothing is reported.
    assertEquals(setOf("spring"), file.module!!.compilerPlugins)
    assertEquals(listOf<Any>(), host.inspect(file))
  }

  @Test
  fun `reports nothing for an open or plain class, or a module with the plugin, Quarkus or no Spring`() {
    // Open or unannotated classes, and modules that have the plugin, have Quarkus or have no
    // Spring, get no report.
    for (problems in listOf(
      plugin("@Configuration open class Config"), plugin("class Plain"), plugin(plugins = setOf("spring")),
      plugin(libraries = setOf("spring-context", "quarkus-core")), plugin(libraries = setOf("kotlin-stdlib")),
    )) assertEquals(none, problems)
  }

  @Test
  fun `adds the spring plugin to an applicable module only`() {
    // Only a module with a Spring library gets the plugin.
    for ((libraries, plugins) in listOf(setOf("spring-context") to setOf("spring"), setOf("kotlin-stdlib") to setOf())) {
      val module = host.openFile("", libraries).module!!
      host.configure(module)
      assertEquals(plugins, module.compilerPlugins)
    }
  }
}
