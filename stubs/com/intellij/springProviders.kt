// IDE stand-in.
package com.intellij.spring.model.highlighting.providers

import com.intellij.codeInspection.inheritance.*
import com.intellij.psi.*
import org.jetbrains.kotlin.asJava.classes.*

/** Spring subclasses a class with a stereotype or proxy annotation. */
class SpringImplicitSubclassProvider : ImplicitSubclassProvider() {
  override fun getSubclassingInfo(psiClass: PsiClass) = (psiClass as? KtLightClass)?.kotlinOrigin?.annotationEntries
    ?.firstOrNull { it.shortName in "Component Configuration Service Repository Controller RestController SpringBootApplication Transactional Async".split(" ") }
    ?.let { SubclassingInfo() }
}
