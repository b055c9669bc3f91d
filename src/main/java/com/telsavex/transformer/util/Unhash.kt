package com.telsavex.transformer.util

/**
 * Stand-in: the code hides this string from a reader, and this project decodes none of it. This is
 * no decoder: it hands its argument back unchanged.
 */
fun unhash(value: String): String = value
