// IDE stand-in.
package com.intellij.psi

import com.intellij.openapi.module.*
import com.intellij.openapi.project.*
import com.intellij.openapi.util.*

open class PsiElement {
  var parent: PsiElement? = null
  val children = mutableListOf<PsiElement>()
  open val text: String get() = children.joinToString("") { it.text }
  open val project get() = containingFile!!.project
  val containingFile get() = generateSequence(this) { it.parent }.last() as? PsiFile
  val startOffset: Int get() = parent?.let { p -> p.startOffset + p.children.takeWhile { it !== this }.sumOf { it.text.length } } ?: 0
  val textRange get() = TextRange(startOffset, startOffset + text.length)

  open fun accept(visitor: PsiElementVisitor) = visitor.visitElement(this)

  fun add(element: PsiElement, index: Int = children.size) = element.also {
    it.parent?.children?.remove(it)
    it.parent = this
    children.add(index, it)
  }

  // Inserts the element itself, moved from its old parent, and returns it; the platform may insert
  // a copy.
  fun replace(element: PsiElement) = parent!!.let { p -> p.add(element, p.children.indexOf(this)).also { p.children.remove(this) } }
}

fun PsiElement.walk(): Sequence<PsiElement> = sequenceOf(this) + children.toList().asSequence().flatMap { it.walk() }

class LeafPsiElement(override val text: String) : PsiElement()

abstract class PsiFile(override val project: Project, val name: String) : PsiElement() {
  var module: Module? = null
  override fun accept(visitor: PsiElementVisitor) = visitor.visitFile(this)
}

open class PsiElementVisitor {
  open fun visitElement(element: PsiElement) {}
  open fun visitFile(file: PsiFile) = visitElement(file)
}

/**
 * A plain reference; platform pointers follow the element through edits.
 */
class SmartPsiElementPointer<E : PsiElement>(val element: E?)

fun <E : PsiElement> E.createSmartPointer() = SmartPsiElementPointer(this)

object SmartPointerManager {
  fun <E : PsiElement> createPointer(element: E) = SmartPsiElementPointer(element)
}

interface PsiClass {
  fun hasModifierProperty(name: String): Boolean
}

object PsiModifier {
  const val FINAL = "final"
}
