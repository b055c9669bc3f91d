package com.telsavex.transformer.instrumentation.logging.changelog

/**
 * A method that a visitor changed.
 */
data class ChangeEvent(val className: String, val methodName: String, val visitor: String)
