/*
 * Messages at five levels, quiet through error, plus error with a throwable.
 */
package com.telsavex.transformer.instrumentation.logging.buildlog

interface Logger {
    fun quiet(message: String)
    fun debug(message: String)
    fun info(message: String)
    fun warn(message: String)
    fun error(message: String)
    fun error(message: String, throwable: Throwable)
}
