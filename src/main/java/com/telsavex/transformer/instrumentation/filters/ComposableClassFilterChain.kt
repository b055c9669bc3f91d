package com.telsavex.transformer.instrumentation.filters

/**
 * Accepts a class when any of its filters does; empty, it accepts nothing.
 */
class ComposableClassFilterChain : ClassFilter {
    private val filters = mutableListOf<ClassFilter>()

    fun add(filter: ClassFilter) {
        filters += filter
    }

    override fun accept(className: String): Boolean = filters.any { it.accept(className) }
}
