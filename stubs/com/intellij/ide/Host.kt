// IDE stand-in: loads the plug-in through plugin.xml and runs it on a Kotlin file.
package com.intellij.ide

import com.intellij.codeInspection.*
import com.intellij.openapi.module.*
import com.intellij.openapi.project.*
import com.intellij.psi.*
import org.jetbrains.kotlin.idea.configuration.*
import org.jetbrains.kotlin.psi.*
import org.w3c.dom.*
import java.io.File
import javax.xml.parsers.*

class PluginHost {
  private val plugin = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(javaClass.getResourceAsStream("/META-INF/plugin.xml"))
  private fun <T> registered(tag: String, attribute: String) = plugin.getElementsByTagName(tag).let { list ->
    (0 until list.length).map { (list.item(it) as Element).run { Class.forName(getAttribute(attribute)) }.getDeclaredConstructor().newInstance() as T }
  }

  val inspections = registered<LocalInspectionTool>("localInspection", "implementationClass")
  val postConfigurators = registered<AbstractKotlinCompilerProjectPostConfigurator>("projectPostConfigurator", "implementation")

  // Each call makes a new project and module, so opened files never share a module.
  fun openFile(text: String, libraries: Set<String>, plugins: Set<String> = setOf()) =
    Module(Project(), libraries, plugins.toMutableSet()).let { module -> KtPsiFactory(module.project).createFile("Main.kt", text).also { it.module = module } }

  fun inspect(file: KtFile) = inspections.filter { it.isAvailableForFile(file) }.flatMap { tool ->
    val holder = ProblemsHolder()
    val visitor = tool.buildVisitor(holder, false)
    file.walk().toList().forEach { it.accept(visitor) }
    holder.results.map { tool.javaClass.simpleName to it }
  }

  // Always applies the first fix, and by default takes the first offered action, where the IDE
  // lets the user choose.
  fun applyFix(problem: ProblemDescriptor, choose: Chooser = { _, actions -> actions[0] }) = problem.fixes[0].applyFix(problem.psiElement.project, problem, choose)

  fun configure(module: Module) = postConfigurators.forEach { it.configureModule(module) }
}

/** Usage: [--libs a,b] [--plugins a,b] [--configure] [--fix] File.kt */
fun main(args: Array<String>) {
  val option = { name: String -> args.indexOf(name).takeIf { it >= 0 }?.let { args[it + 1].split(',').toSet() }.orEmpty() }
  val host = PluginHost()
  val file = host.openFile(File(args.last()).readText(), option("--libs"), option("--plugins"))
  val problems = host.inspect(file)
  for ((inspection, p) in problems) {
    val start = p.psiElement.startOffset + p.rangeInElement.startOffset
    val lines = file.text.take(start).lines()
    val highlighted = p.psiElement.text.substring(p.rangeInElement.startOffset, p.rangeInElement.endOffset).lines()[0]
    println("$inspection ${lines.size}:${lines.last().length + 1} '$highlighted' ${p.descriptionTemplate} [${p.highlightType}]")
    p.fixes.forEach { println("    fix: ${it.getFamilyName()}") }
  }
  if ("--configure" in args) file.module!!.run {
    val before = compilerPlugins.toList()
    host.configure(this)
    println("compiler plugins: $before -> $compilerPlugins")
  }
  if ("--fix" in args) {
    for ((_, p) in problems) if (p.fixes.isNotEmpty()) host.applyFix(p)
    println("--- fixed ---\n${file.text}")
  }
}
