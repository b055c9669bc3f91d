package com.telsavex.example

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.io.File
import java.nio.file.Files

class FilterTest {
    private val classes = javac(
        "a/Keep.java" to "package a; public class Keep { void f() { } }",
        "a/Skip.java" to "package a; public class Skip { void f() { } }",
        "b/Out.java" to "package b; public class Out { void f() { } }"
    )

    private fun traced(yaml: String, files: Map<String, String> = emptyMap()): List<String> {
        val dir = Files.createTempDirectory("project").toFile()
        File(dir, "telsavex.yml").writeText(yaml)
        files.forEach { (name, text) -> File(dir, name).writeText(text) }
        val out = transformClasses(Host.project(dir), classes)
        return listOf("a/Keep", "a/Skip", "b/Out").filter { javap(output(out, it)).contains("PSTrace.end") }
    }

    @Test
    fun `patterns include, exclude and invert`() {
        val includeExclude = "filter:\n  include:\n    - pattern: \"a/*\"\n  exclude:\n    - pattern: \"a/Sk*\""
        assertEquals(listOf("a/Keep"), traced(includeExclude))
        assertEquals(listOf("b/Out"), traced("filter:\n  include:\n    - pattern: \"a/**\"\n      inverse: true"))
    }

    @Test
    fun `a filter file names the classes, skipping comments and bad lines`() {
        val filters = "# traced classes\na.Keep|f|()V|1|1|0|\nnot a filter line\n^b.Out|f|()V|1|1|0|\n"
        assertEquals(listOf("a/Keep", "b/Out"), traced("filter:\n  include:\n    - filename: \"filters.txt\"", mapOf("filters.txt" to filters)))
    }

    @Test
    fun `a local glob file filters, and a missing one is skipped`() {
        val yaml = "filter:\n  include:\n    - local: \"globs.yml\"\n    - local: \"missing.yml\""
        assertEquals(listOf("a/Skip", "b/Out"), traced(yaml, mapOf("globs.yml" to "patterns:\n  - \"a/S*\"\n  - \"b/*\"")))
    }
}
