package com.telsavex.transformer.instrumentation.location

import java.io.File

/**
 * The ids that traces carry instead of class and method names, one per traced method.
 */
object LocationMap {
    private val locations = mutableListOf<String>()

    @Synchronized
    fun nextLocationId(className: String, methodName: String, methodDesc: String, line: Int): Int {
        locations += "$className|$methodName|$methodDesc|$line"
        return locations.size - 1
    }

    /**
     * Plain text: the build id on the first line, then "id|class|method|desc|line" a line.
     */
    @Synchronized
    fun save(path: String, buildId: String) {
        File(path).writeText(
            (listOf(buildId) + locations.mapIndexed { id, location -> "$id|$location" }).joinToString("\n", postfix = "\n")
        )
    }
}
