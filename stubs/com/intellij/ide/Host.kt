// IDE stand-in, see README. It loads the plug-in through its plugin.xml and runs it on a Kotlin file.
package com.intellij.ide

import com.intellij.codeInspection.*
import com.intellij.codeInspection.inheritance.*
import com.intellij.openapi.module.*
import com.intellij.openapi.project.*
import com.intellij.psi.*
import com.intellij.spring.model.highlighting.providers.*
import org.jetbrains.kotlin.idea.configuration.*
import org.jetbrains.kotlin.psi.*
import org.w3c.dom.*
import java.io.File
import javax.xml.parsers.*

class PluginHost {
  private val plugin = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(javaClass.getResourceAsStream("/META-INF/plugin.xml"))
  private fun registered(tag: String, attribute: String) = plugin.getElementsByTagName(tag).let { list ->
    (0 until list.length).map { (list.item(it) as Element).run { getAttribute("shortName") to Class.forName(getAttribute(attribute)).getDeclaredConstructor().newInstance() } }
  }

  val inspections = registered("localInspection", "implementationClass").map { (name, tool) -> name to tool as LocalInspectionTool }
  val postConfigurators = registered("projectPostConfigurator", "implementation").map { it.second as AbstractKotlinCompilerProjectPostConfigurator }

  init {
    ImplicitSubclassProvider.EP_NAME.extensionList.run { if (none { it is SpringImplicitSubclassProvider }) add(SpringImplicitSubclassProvider()) }
  }

  fun openFile(text: String, libraries: Set<String>, plugins: Set<String> = setOf()): KtFile {
    val module = Module(Project(), libraries, plugins.toMutableSet())
    return KtPsiFactory(module.project).createFile("Main.kt", text).also { it.module = module }
  }

  fun inspect(file: KtFile) = inspections.filter { it.second.isAvailableForFile(file) }.flatMap { (name, tool) ->
    val holder = ProblemsHolder(file)
    val visitor = tool.buildVisitor(holder, false)
    file.walk().toList().forEach { it.accept(visitor) }
    holder.results.map { name to it }
  }

  fun applyFix(problem: ProblemDescriptor, choose: Chooser = { _, actions -> actions[0] }) =
    problem.fixes[0].applyFix(problem.psiElement.project, problem, choose)

  fun configure(module: Module) = postConfigurators.forEach { it.configureModule(module) }
}

fun ProblemDescriptor.format(): String {
  val start = psiElement.startOffset + rangeInElement.startOffset
  val lines = psiElement.containingFile!!.text.take(start).lines()
  val highlighted = psiElement.text.substring(rangeInElement.startOffset, rangeInElement.endOffset).lines()[0]
  return "${lines.size}:${lines.last().length + 1} '$highlighted' $descriptionTemplate [$highlightType]" +
    fixes.joinToString("") { "\n    fix: ${it.getFamilyName()}" }
}

/** Usage: [--libs a,b] [--plugins a,b] [--fix] [--configure] File.kt */
fun main(args: Array<String>) {
  val option = { name: String -> args.indexOf(name).takeIf { it >= 0 }?.let { args[it + 1].split(',').toSet() }.orEmpty() }
  val host = PluginHost()
  val file = host.openFile(File(args.last()).readText(), option("--libs"), option("--plugins"))
  val problems = host.inspect(file)
  problems.forEach { (inspection, problem) -> println("$inspection ${problem.format()}") }
  if ("--configure" in args) {
    println("compiler plugins before: ${file.module!!.compilerPlugins}")
    host.configure(file.module!!)
    println("compiler plugins after: ${file.module!!.compilerPlugins}")
  }
  if ("--fix" in args) {
    problems.filter { it.second.fixes.isNotEmpty() }.forEach { host.applyFix(it.second) }
    println("--- after the first fix of each problem ---\n${file.text}")
  }
}
