/*
 * Adapts Gradle's logger to the transforms' Logger interface: each of the six overrides passes its
 * message unchanged, plus the throwable for the two-argument error, to the Gradle method of the
 * same level.
 */
package com.telsavex.transformer.plugin.logging

import com.telsavex.transformer.instrumentation.logging.buildlog.Logger

/**
 * The transforms' Logger over Gradle's logger.
 */
class PluginLogger(private val logger: org.gradle.api.logging.Logger) : Logger {
    override fun quiet(message: String) = logger.quiet(message)
    override fun debug(message: String) = logger.debug(message)
    override fun info(message: String) = logger.info(message)
    override fun warn(message: String) = logger.warn(message)
    override fun error(message: String) = logger.error(message)
    override fun error(message: String, throwable: Throwable) = logger.error(message, throwable)
}
