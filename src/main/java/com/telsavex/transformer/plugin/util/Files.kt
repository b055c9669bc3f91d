package com.telsavex.transformer.plugin.util

import java.io.File

/**
 * Makes this directory with its parents when missing, and returns it.
 */
fun File.ensureDirectoryExists(): File = apply { mkdirs() }

/**
 * The path of file under this directory, '/'-separated.
 */
fun File.normalizedRelativeFilePath(file: File): String = file.relativeTo(this).invariantSeparatorsPath
