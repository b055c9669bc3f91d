/*
 * Lets a child path be written as dir / "name", giving File(dir, name).
 */
package com.telsavex.transformer.util

import java.io.File

operator fun File.div(name: String): File = File(this, name)
