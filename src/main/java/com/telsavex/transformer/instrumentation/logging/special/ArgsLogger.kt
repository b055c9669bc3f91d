package com.telsavex.transformer.instrumentation.logging.special

import com.telsavex.transformer.instrumentation.Method

/**
 * Logs the arguments of method at trace start. expansionMap: argument index to a dotted chain of
 * fields and calls on it (null logs the argument itself); empty logs every argument.
 */
class ArgsLogger(val method: Method, val expansionMap: Map<Int, String?>)
