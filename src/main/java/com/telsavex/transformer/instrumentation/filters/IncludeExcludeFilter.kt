package com.telsavex.transformer.instrumentation.filters

/**
 * Accepts a class that is not pinned, is included (an empty include list includes every class) and
 * is not excluded.
 */
class IncludeExcludeFilter(
    private val include: List<ClassFilter>,
    private val exclude: List<ClassFilter>,
    private val pinned: List<ClassFilter> = emptyList(),
) : ClassFilter {
    override fun accept(className: String): Boolean =
        pinned.none { it.accept(className) } &&
            (include.isEmpty() || include.any { it.accept(className) }) &&
            exclude.none { it.accept(className) }
}
