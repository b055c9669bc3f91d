package com.telsavex.transformer.instrumentation.filters

/**
 * Decides by internal class name, e.g. "com/example/Foo", whether a class is taken.
 */
interface ClassFilter {
    fun accept(className: String): Boolean
}
