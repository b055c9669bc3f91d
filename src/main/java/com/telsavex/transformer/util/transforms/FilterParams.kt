package com.telsavex.transformer.util.transforms

/**
 * One line of a filter file: seven '|'-separated fields, the class name first, e.g.
 * "com.example.Foo|onCreate|()V|12|3|0|". Throws IllegalArgumentException on a line it cannot parse.
 */
class FilterParams(line: String) {
  val name: String

  init {
    val fields = line.split("|").map { it.trim() }
    require(fields.size == 7) { "Expected 7 fields in '$line'" }
    name = fields[0].replace('.', '/')
    require(CLASS_NAME.matches(name)) { "Not a class name: '${fields[0]}'" }
  }

  companion object {
    private val CLASS_NAME = Regex("[\\p{L}_$][\\p{L}\\p{N}_$]*(/[\\p{L}_$][\\p{L}\\p{N}_$]*)*")
  }
}
