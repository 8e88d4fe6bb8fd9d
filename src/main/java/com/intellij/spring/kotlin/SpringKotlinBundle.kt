/*
 * Looks up a pattern by key in a resource bundle loaded on first use, then fills in the parameters
 * with MessageFormat.
 */
package com.intellij.spring.kotlin

import java.text.MessageFormat
import java.util.ResourceBundle

object SpringKotlinBundle {
  private val bundle by lazy { ResourceBundle.getBundle("messages.SpringKotlinBundle") }

  fun message(key: String, vararg params: Any): String = MessageFormat.format(bundle.getString(key), *params)
}
