// IDE stand-in.
package org.jetbrains.kotlin.psi

import com.intellij.openapi.project.*
import com.intellij.psi.*
import org.jetbrains.kotlin.name.*
import org.jetbrains.kotlin.resolve.*

inline fun <reified T> PsiElement.child(): T? = children.firstOrNull { it is T } as T?
inline fun <reified T> PsiElement.all(): List<T> = children.filterIsInstance<T>()

class KtFile(project: Project, name: String) : PsiFile(project, name) {
  val extraImports = mutableListOf<FqName>()
  val packageFqName get() = child<KtPackageDirective>()?.fqName ?: FqName("")
  // Throws when the file has no import list, where the real KtFile.importList is nullable; files
  // built by Parser always get one.
  val importList: KtImportList get() = child()!!
  val importDirectives: List<KtImportDirective> get() = importList.all()
  val declarations: List<KtDeclaration> get() = all()
}

open class KtElement : PsiElement() { val containingKtFile get() = containingFile as KtFile }
open class KtExpression : KtElement()
class KtPackageDirective : KtElement() { var fqName = FqName("") }
class KtImportList : KtElement()
class KtImportDirective : KtElement() { lateinit var importPath: ImportPath }
class KtModifierList : KtElement()
class KtAnnotationEntry : KtElement() { var shortName = "" }

open class KtDeclaration : KtExpression() {
  var name: String? = null
  var typeReference: KtTypeReference? = null
  val annotationEntries get() = child<KtModifierList>()?.all<KtAnnotationEntry>().orEmpty()
  val typeParameters get() = all<KtTypeParameter>()
  fun hasModifier(keyword: String) = child<KtModifierList>()?.children?.any { it.text == keyword } == true
}

class KtTypeParameter : KtDeclaration() { val isReified get() = hasModifier("reified") }
class KtParameter : KtDeclaration()
class KtProperty : KtDeclaration() { var initializer: KtExpression? = null }

class KtNamedFunction : KtDeclaration() {
  var receiverTypeReference: KtTypeReference? = null
  val valueParameters: List<KtParameter> get() = all()
}

class KtClassOrObject : KtDeclaration() {
  var isFun = false
  var isInterface = false
  val declarations get() = all<KtDeclaration>()
}

/** `A.B<C, *>`, or a function type when [functionParameters] is set. */
class KtTypeReference : KtElement() {
  var name = ""
  val arguments = mutableListOf<KtTypeReference?>()
  var receiver: KtTypeReference? = null
  var functionParameters: List<KtTypeReference>? = null
  var returnType: KtTypeReference? = null
}

class KtTypeProjection : KtElement() { val typeReference: KtTypeReference? get() = child() }
class KtTypeArgumentList : KtElement() { val arguments: List<KtTypeProjection> get() = all() }

open class KtValueArgument : KtElement() {
  var name: String? = null
  val argumentExpression: KtExpression? get() = child()
}

class KtLambdaArgument : KtValueArgument()

class KtValueArgumentList : KtElement() {
  val arguments: List<KtValueArgument> get() = all()

  fun removeArgument(argument: KtValueArgument) {
    val k = arguments.indexOf(argument)
    val i = children.indexOf(argument)
    val range = if (k > 0) children.indexOf(arguments[k - 1]) + 1..i else i until (arguments.getOrNull(1)?.let(children::indexOf) ?: i + 1)
    range.reversed().forEach { children.removeAt(it).parent = null }
  }
}

class KtCallExpression : KtExpression() {
  val calleeExpression: KtExpression? get() = child()
  val typeArgumentList: KtTypeArgumentList? get() = child()
  val valueArgumentList: KtValueArgumentList? get() = child()
  val valueArguments get() = valueArgumentList?.arguments.orEmpty() + all<KtLambdaArgument>()

  override fun accept(visitor: PsiElementVisitor) =
    if (visitor is KtVisitor<*, *>) visitor.visitCallExpression(this) else visitor.visitElement(this)
}

/**
 * Gives the raw text, so a backticked name keeps its backticks, while the real referencedName
 * drops them.
 */
class KtNameReferenceExpression : KtExpression() { val referencedName get() = text }
class KtStringTemplateExpression : KtExpression()
class KtClassLiteralExpression : KtExpression() { val receiverExpression: KtExpression? get() = child() }
class KtArrayAccessExpression : KtExpression() { val indexExpressions get() = all<KtExpression>().drop(1) }
class KtParenthesizedExpression : KtExpression() { val expression: KtExpression? get() = child() }
class KtBlockExpression : KtExpression()
class KtLambdaExpression : KtExpression() { val valueParameters: List<KtParameter> get() = all() }

class KtCallableReferenceExpression : KtExpression() {
  val callableReference get() = all<KtNameReferenceExpression>().last()
}

class KtDotQualifiedExpression : KtExpression() {
  val receiverExpression: KtExpression get() = child()!!
  val selectorExpression get() = all<KtExpression>().getOrNull(1)
}

open class KtVisitor<R, D> : PsiElementVisitor() {
  open fun visitCallExpression(expression: KtCallExpression) = visitElement(expression)
}

open class KtVisitorVoid : KtVisitor<Unit, Nothing?>()

fun callExpressionVisitor(block: (KtCallExpression) -> Unit) = object : KtVisitorVoid() {
  override fun visitCallExpression(expression: KtCallExpression) = block(expression)
}

fun callExpressionRecursiveVisitor(block: (KtCallExpression) -> Unit) = object : KtVisitorVoid() {
  override fun visitElement(element: PsiElement) = element.children.toList().forEach { it.accept(this) }

  override fun visitCallExpression(expression: KtCallExpression) {
    block(expression)
    super.visitCallExpression(expression)
  }
}

class KtPsiFactory(private val project: Project) {
  /**
   * Parses with the small Parser below, which covers only part of Kotlin and throws
   * IllegalStateException on anything else, whereas the real factory never throws and builds a
   * tree with error elements.
   */
  fun createFile(name: String, text: String) = KtFile(project, name).also { Parser(text, it).file() }
  fun createExpression(text: String) = (createFile("", "val x = $text").declarations[0] as KtProperty).initializer!!
  fun createTypeArgument(text: String) = (createExpression("f<$text>()") as KtCallExpression).typeArgumentList!!.arguments[0]
  fun createStringTemplate(content: String) = createExpression("\"$content\"") as KtStringTemplateExpression
}

/**
 * A string literal is one token and one leaf, so a KtStringTemplateExpression here has no
 * template-entry children as in the real PSI, and a ${...} entry ends at its first closing brace.
 */
private val TOKEN = Regex(""""(\\.|\$\{[^}]*}|[^"\\])*"|\s+|//.*|\w+|::|->|\?[.:]|&&|\|\||[=!<>]=|.""")
private val MODIFIERS = "private internal public protected open abstract sealed data inline override reified crossinline companion const".split(" ")

/** Space before a token goes to the node open when it is read. */
private class Parser(text: String, file: KtFile) {
  val tokens = mutableListOf<Pair<String, String>>()
  var i = 0
  val stack = mutableListOf<PsiElement>(file)

  init {
    var space = ""
    // Comments are kept as plain whitespace leaves, not as the PsiComment elements the real parser
    // makes.
    for (t in TOKEN.findAll(text).map { it.value }) if (t.isBlank() || t.startsWith("//")) space += t else {
      tokens += space to t
      space = ""
    }
    tokens += space to ""
  }

  fun isName(t: String) = t != "" && (t[0].isLetter() || t[0] == '_')
  fun la(k: Int) = tokens.getOrElse(i + k) { "" to "" }.second
  val at get() = la(0)
  fun newline() = '\n' in tokens[i].first
  fun flush() {
    if (tokens[i].first != "") stack.last().add(LeafPsiElement(tokens[i].first))
    tokens[i] = "" to at
  }
  fun mark(): Int { flush(); return stack.last().children.size }
  fun eat(): String {
    flush()
    check(at != "") { "unexpected end of file" }
    return at.also { stack.last().add(LeafPsiElement(it)); i++ }
  }
  fun eat(t: String) = (at == t).also { if (it) eat() }
  fun expect(t: String) = check(eat(t)) { "expected '$t' but found '$at'" }
  fun isModifier() = at in MODIFIERS && (isName(la(1)) || la(1) == "@")

  /** Opens [n]; given a [mark], what was read since moves into it. */
  fun <T : PsiElement> node(n: T, from: Int = -1, body: T.() -> Unit): T {
    val p = stack.last()
    if (from < 0) flush()
    p.children.drop(if (from < 0) p.children.size else from).forEach { n.add(it) }
    p.add(n)
    stack += n
    n.body()
    stack.removeLast()
    return n
  }

  fun <T : PsiElement> wrap(n: T, body: T.() -> Unit) = node(n, stack.last().children.size - 1, body)

  fun file() {
    if (at == "package") node(KtPackageDirective()) { eat(); fqName = FqName(qualifiedName()) }
    node(KtImportList()) {
      while (at == "import") node(KtImportDirective()) { eat(); importPath = qualifiedName().let { ImportPath(FqName(it.removeSuffix(".*")), it.endsWith("*")) } }
    }
    while (at != "") declaration()
    flush()
  }

  fun qualifiedName(): String {
    var name = eat()
    while (at == "." && (isName(la(1)) || la(1) == "*")) name += eat() + eat()
    return name
  }

  fun modifiers() {
    if (at == "@" || isModifier()) node(KtModifierList()) {
      while (at == "@" || isModifier()) if (at != "@") eat() else node(KtAnnotationEntry()) {
        eat()
        shortName = qualifiedName().substringAfterLast('.')
        if (at == "(" && !newline()) arguments()
      }
    }
  }

  fun declaration() {
    val m = mark()
    modifiers()
    when {
      at in setOf("class", "interface", "object") || at == "fun" && la(1) == "interface" -> node(KtClassOrObject(), m) {
        isFun = eat("fun")
        isInterface = eat() == "interface"
        if (isName(at)) name = eat()
        if (at == "<") typeParameters()
        if (at == "(") parameters()
        if (eat(":")) do { type(); if (at == "(") arguments() } while (eat(","))
        if (eat("{")) while (!eat("}")) declaration()
      }
      at == "fun" -> node(KtNamedFunction(), m) {
        eat()
        if (at == "<") typeParameters()
        if (la(1) == "." || la(1) == "<") receiverTypeReference = type().also { expect(".") }
        name = eat()
        parameters()
        named()
        if (eat("=")) expression() else if (at == "{") node(KtBlockExpression()) { eat(); statements(); expect("}") }
      }
      at == "val" || at == "var" -> node(KtProperty(), m) {
        eat()
        named()
        if (eat("=")) initializer = expression()
      }
      else -> expression()
    }
  }

  fun items(close: String, item: () -> Unit) { while (!eat(close)) { item(); eat(",") } }

  fun KtDeclaration.named() {
    if (this !is KtNamedFunction) name = eat()
    if (eat(":")) typeReference = type()
  }

  fun typeParameters() { eat(); items(">") { node(KtTypeParameter()) { modifiers(); named() } } }

  fun parameters() {
    expect("(")
    items(")") { node(KtParameter()) { modifiers(); if (!eat("val")) eat("var"); named(); if (eat("=")) expression() } }
  }

  fun type(): KtTypeReference {
    val t = node(KtTypeReference()) {
      if (at == "(") functionType(this) else {
        name = eat()
        while (at == "." && isName(la(1)) && la(2) != "(") name += eat() + eat()
        if (eat("<")) items(">") { arguments += if (eat("*")) null else type() }
      }
      eat("?")
    }
    return if (at == "." && la(1) == "(") wrap(KtTypeReference()) { receiver = t; eat(); functionType(this) } else t
  }

  fun functionType(t: KtTypeReference) {
    t.functionParameters = mutableListOf<KtTypeReference>().also { eat(); items(")") { if (la(1) == ":") { eat(); eat() }; it += type() } }
    expect("->")
    t.returnType = type()
  }

  fun statements() { while (at != "}") if (!eat(";")) declaration() }

  fun expression(): KtExpression {
    val m = mark()
    val e = operand()
    // Binary operators nest to the right in a plain KtExpression with no precedence, so a - b - c
    // groups as a - (b - c) and a * b + c as a * (b + c), unlike the Kotlin parser's
    // KtBinaryExpression tree.
    return if (at in "+ - * / % == != < > <= >= && || ?:".split(" ") && !newline()) node(KtExpression(), m) { eat(); expression() } else e
  }

  fun operand(): KtExpression = postfix(when {
    at.startsWith("\"") -> node(KtStringTemplateExpression()) { eat() }
    at == "(" -> node(KtParenthesizedExpression()) { eat(); expression(); expect(")") }
    at == "{" -> lambda()
    at == "::" -> node(KtCallableReferenceExpression()) { eat(); nameOrCall() }
    isName(at) -> nameOrCall()
    // Number literals become a bare KtExpression rather than a KtConstantExpression.
    at.firstOrNull()?.isDigit() == true -> node(KtExpression()) { eat() }
    else -> error("unexpected '$at'")
  })

  fun nameOrCall(): KtExpression {
    val name = node(KtNameReferenceExpression()) { eat() }
    if (!((at == "(" || at == "{") && !newline() || at == "<" && tokens[i].first == "")) return name
    return wrap(KtCallExpression()) {
      if (at == "<") node(KtTypeArgumentList()) { eat(); items(">") { node(KtTypeProjection()) { if (!eat("*")) type() } } }
      if (at == "(") arguments()
      while (at == "{" && !newline()) node(KtLambdaArgument()) { lambda() }
    }
  }

  fun arguments() = node(KtValueArgumentList()) { eat(); items(")") { node(KtValueArgument()) { if (la(1) == "=") { name = eat(); eat() }; expression() } } }

  fun postfix(expression: KtExpression): KtExpression {
    var e = expression
    while (true) e = when {
      // A safe call ?. also becomes a KtDotQualifiedExpression here, where the real PSI has
      // KtSafeQualifiedExpression.
      at == "." || at == "?." -> wrap(KtDotQualifiedExpression()) { eat(); nameOrCall() }
      at == "::" && la(1) == "class" -> wrap(KtClassLiteralExpression()) { eat(); eat() }
      at == "::" -> wrap(KtCallableReferenceExpression()) { eat(); nameOrCall() }
      at == "[" && !newline() -> wrap(KtArrayAccessExpression()) { eat(); items("]") { expression() } }
      else -> return e
    }
  }

  fun lambda() = node(KtLambdaExpression()) {
    eat()
    if (generateSequence(0) { it + 1 }.map(::la).first { !isName(it) && it !in setOf(",", ":", "<", ">", "?") } == "->") {
      items("->") { node(KtParameter()) { named() } }
    }
    node(KtBlockExpression()) { statements() }
    expect("}")
  }
}
