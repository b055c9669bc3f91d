/*
 * Accepts exactly the class names that the wrapped filter rejects.
 */
package com.telsavex.transformer.instrumentation.filters

class InverseFilter(private val filter: ClassFilter) : ClassFilter {
    override fun accept(className: String): Boolean = !filter.accept(className)
}
