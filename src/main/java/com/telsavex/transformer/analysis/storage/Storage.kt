package com.telsavex.transformer.analysis.storage

import java.io.File

/**
 * The plugin's working folder for analysis data, under the project's build directory.
 */
class Storage(val directory: File)
