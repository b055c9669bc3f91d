package com.telsavex.transformer.instrumentation.logging.special

import com.telsavex.transformer.instrumentation.Method

/**
 * Calls logMethod of PSTrace with the chosen arguments (and receiver, logObj) of every call of
 * method, and with its result when logResult.
 */
class SpecialLogger(
    val method: Method,
    val positions: List<Int>?,
    val logMethod: String?,
    val logObj: Boolean,
    val static: Boolean,
    val logResult: Boolean,
)
