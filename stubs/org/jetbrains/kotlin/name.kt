// IDE stand-in.
package org.jetbrains.kotlin.name

data class Name(private val name: String) {
  fun asString() = name
  override fun toString() = name

  companion object {
    fun identifier(name: String) = Name(name)
  }
}

data class FqName(private val fqName: String) {
  fun asString() = fqName
  override fun toString() = fqName
  fun shortName() = Name(fqName.substringAfterLast('.'))
  /**
   * On the root name this returns the root again, whereas the library's FqName.parent throws.
   */
  fun parent() = FqName(fqName.substringBeforeLast('.', ""))
  fun child(name: Name) = FqName(if (fqName == "") "$name" else "$fqName.$name")
  fun startsWith(other: FqName) = fqName == other.fqName || fqName.startsWith("$other.")
}

data class ClassId(val packageFqName: FqName, val shortClassName: Name) {
  fun asSingleFqName() = packageFqName.child(shortClassName)
}

data class CallableId(val packageName: FqName, val className: FqName?, val callableName: Name) {
  constructor(classId: ClassId, callableName: Name) : this(classId.packageFqName, FqName("${classId.shortClassName}"), callableName)

  val classId get() = className?.let { ClassId(packageName, it.shortName()) }
}
