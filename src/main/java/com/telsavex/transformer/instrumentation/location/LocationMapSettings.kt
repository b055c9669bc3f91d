package com.telsavex.transformer.instrumentation.location

class LocationMapSettings(val buildId: String, val useMixedMode: Boolean, val legacy: Boolean) {
    /**
     * The trace format baked into the runtime's TRACE_FORMAT: class and method names (legacy),
     * location ids, or both (mixed).
     */
    fun traceFormat(): String = when {
        legacy -> "legacy"
        useMixedMode -> "mixed"
        else -> "location"
    }
}
