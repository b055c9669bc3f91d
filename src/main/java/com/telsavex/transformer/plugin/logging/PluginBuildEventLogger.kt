package com.telsavex.transformer.plugin.logging

import com.telsavex.transformer.instrumentation.logging.buildlog.BuildEventLog
import com.telsavex.transformer.instrumentation.logging.buildlog.Logger

/**
 * Writes the build events to the build output and knows the variant whose classes are being
 * transformed.
 */
class PluginBuildEventLogger(private val logger: Logger) : BuildEventLog {
    private var currentTransformedVariant = "unknown"

    fun getCurrentTransformedVariant(): String = currentTransformedVariant

    fun setCurrentTransformedVariant(variant: String) {
        currentTransformedVariant = variant
    }

    override fun log(name: String, value: Any) {
        logger.quiet("PSLogs: build event $name: $value")
    }
}
