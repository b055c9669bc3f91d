package com.telsavex.transformer.instrumentation.logging.changelog

import java.io.File

/**
 * The methods changed in this build; one line per changed method in the saved file.
 */
object ChangeLog {
    private val events = linkedSetOf<ChangeEvent>()

    @Synchronized
    fun log(event: ChangeEvent) {
        events += event
    }

    @Synchronized
    fun save(path: String) {
        File(path).writeText(events.joinToString("") { "${it.className}::${it.methodName} ${it.visitor}\n" })
    }
}
