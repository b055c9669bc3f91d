package com.telsavex.transformer.instrumentation

/**
 * A method by internal class name, name and descriptor, e.g. Method("a/B", "foo", "(I)V").
 */
data class Method(val className: String, val methodName: String, val methodDesc: String) {
    override fun toString(): String = "$className::$methodName$methodDesc"
}
