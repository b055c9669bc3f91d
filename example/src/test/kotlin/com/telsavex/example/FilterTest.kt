/*
 * Checks the include and exclude filters of telsavex.yml against filterClasses, which holds
 * a/Keep, a/Skip and b/Out. The cases are glob patterns, an inverted pattern, a filter file of
 * lines, and local glob files, one of them missing.
 */
package com.telsavex.example

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class FilterTest {
    @Test
    fun `patterns include, exclude and invert`() {
        val includeExclude = "filter:\n  include:\n    - pattern: \"a/*\"\n  exclude:\n    - pattern: \"a/Sk*\""
        assertEquals(listOf("a/Keep"), traced(project(includeExclude)))
        assertEquals(listOf("b/Out"), traced(project("filter:\n  include:\n    - pattern: \"a/**\"\n      inverse: true")))
    }

    @Test
    fun `a filter file names the classes, skipping comments and bad lines`() {
        // The # line and the line without | fields select nothing; the line starting with ^ still
        // selects b.Out.
        val filters = "# traced classes\na.Keep|f|()V|1|1|0|\nnot a filter line\n^b.Out|f|()V|1|1|0|\n"
        val yaml = "filter:\n  include:\n    - filename: \"filters.txt\""
        assertEquals(listOf("a/Keep", "b/Out"), traced(project(yaml, files = mapOf("filters.txt" to filters))))
    }

    @Test
    fun `a local glob file filters, and a missing one is skipped`() {
        val yaml = "filter:\n  include:\n    - local: \"globs.yml\"\n    - local: \"missing.yml\""
        // missing.yml does not exist and adds nothing; within a, the glob a/S* matches only
        // a/Skip.
        assertEquals(listOf("a/Skip", "b/Out"), traced(project(yaml, files = mapOf("globs.yml" to "patterns:\n  - \"a/S*\"\n  - \"b/*\""))))
    }
}
