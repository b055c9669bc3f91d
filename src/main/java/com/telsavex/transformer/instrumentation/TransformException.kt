/*
 * An Exception subclass carrying only a message string, with no cause.
 */
package com.telsavex.transformer.instrumentation

class TransformException(message: String) : Exception(message)
