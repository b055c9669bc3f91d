package com.telsavex.transformer.instrumentation.logging.buildlog

/**
 * Named build events (filter counts, usage counts) reported by the transforms.
 */
interface BuildEventLog {
    fun log(name: String, value: Any)
}
