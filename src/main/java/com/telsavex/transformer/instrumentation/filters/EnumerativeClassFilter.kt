/*
 * Accepts exactly the internal class names in the given set, by exact match.
 */
package com.telsavex.transformer.instrumentation.filters

class EnumerativeClassFilter(private val names: Set<String>) : ClassFilter {
    override fun accept(className: String): Boolean = className in names
}
