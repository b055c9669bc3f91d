package com.telsavex.transformer.util.filters

import com.telsavex.transformer.instrumentation.filters.ClassFilter
import com.telsavex.transformer.instrumentation.filters.GlobFilter

/**
 * Accepts a class that any of the globs of a local filter file matches.
 */
class GlobListFilter(private val globs: List<GlobFilter>) : ClassFilter {
    override fun accept(className: String): Boolean = globs.any { it.accept(className) }
}
