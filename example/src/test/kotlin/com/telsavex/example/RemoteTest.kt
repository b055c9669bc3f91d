/*
 * Tests remote sources of filters and configuration against a RemoteStub process started once for
 * the whole class. start lays out the files the process serves, launches it with the port and with
 * PSLocation's key and IV, and waits for its first output line; stop destroys it after all tests.
 * Most tests read the result through traced, and one calls PSLocation directly.
 */
package com.telsavex.example

import com.telsavex.transformer.util.location.PSLocation
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import java.io.File
import java.nio.file.Files

/** Against stubs/RemoteStub.java, started on the free port the build reserved (REMOTE_STUB_PORT). */
class RemoteTest {
    companion object {
        private lateinit var stub: Process

        /** The key and IV that PSLocation decrypts with, so that the stand-in encrypts alike. */
        private fun secret(name: String) = PSLocation::class.java.getDeclaredField(name).apply { isAccessible = true }.get(null) as String

        @BeforeAll
        @JvmStatic
        fun start() {
            val folder = Files.createTempDirectory("remote").toFile()
            // Served layout: files for github entries sit under github/owner/repo/branch/path, and
            // the tag t1 points to config c1 and lists filter f1 under the file name keep.txt.
            mapOf(
                "github/o/r/main/filters.txt" to "a.Keep|f|()V|1|1|0|\n",
                "github/o/r/dev/telsavex.yml" to "filter:\n  include:\n    - pattern: \"b/*\"\n",
                "pstool/proj/tags/t1.json" to """{"config": {"id": "c1"}, "filters": [{"id": "f1", "fileName": "keep.txt"}]}""",
                "pstool/proj/filters/f1" to "a.Skip|f|()V|1|1|0|\n",
                "pstool/proj/filters/f2" to "b.Out|f|()V|1|1|0|\n",
                "pstool/proj/configs/c1" to "filter:\n  include:\n    - pattern: \"a/Sk*\"\n"
            ).forEach { (path, text) -> File(folder, path).apply { parentFile.mkdirs(); writeText(text) } }
            // The process is started with the same java executable as this JVM, running the source
            // file directly. The relative path needs a working directory beside stubs.
            val java = ProcessHandle.current().info().command().get()
            stub = ProcessBuilder(java, "../stubs/RemoteStub.java", System.getenv("REMOTE_STUB_PORT"), folder.path,
                secret("PS_CONFIG_AES_KEY"), secret("PS_CONFIG_AES_IV")).redirectErrorStream(true).start()
            // Blocks until the process prints its first line, so no test runs before it is
            // serving. If the process ends first, readLine gives null and the call throws.
            assertTrue(stub.inputStream.bufferedReader().readLine().startsWith("RemoteStub serving"))
        }

        @AfterAll
        @JvmStatic
        fun stop() = stub.destroy()
    }

    /**
     * local.properties settings naming project proj with tag t1, plus a token.
     */
    private val psTool = mapOf("telsavex.config.pstool" to "proj:t1", "telsavex.config.pstool.token" to "t")

    @Test
    fun `a GitHub filter`() {
        // Without an @branch suffix, main/filters.txt is read, and its one line selects a/Keep.
        assertEquals(listOf("a/Keep"), traced(project("filter:\n  include:\n    - github: \"o/r/filters.txt\"")))
    }

    @Test
    fun `PSTool filters by id and by file name`() {
        val yaml = "filter:\n  include:\n    - psfileid: \"proj:f2\"\n    - psfilename: \"keep.txt\""
        // The id f2 selects b.Out, and keep.txt resolves through tag t1's list to f1, which
        // selects a.Skip.
        assertEquals(listOf("a/Skip", "b/Out"), traced(project(yaml, psTool)))
    }

    @Test
    fun `the configuration comes from PSTool by tag, or from GitHub`() {
        assertEquals(listOf("a/Skip"), traced(project(settings = psTool)))
        assertEquals(listOf("b/Out"), traced(project(settings = mapOf("telsavex.config.github" to "o/r/telsavex.yml@dev"))))
    }

    @Test
    fun `one PSTool tag location loads its configuration, then a filter by file name`() {
        val location = PSLocation.fromTag("proj:t1", "keep.txt")
        assertTrue(location.loadConfigRaw("t")!!.contains("a/Sk*"))
        // The file name given to fromTag picks f1's text out of the tag's filter list.
        assertEquals("a.Skip|f|()V|1|1|0|\n", location.loadFilter("t"))
    }

    @Test
    fun `a PSTool filter name that the meta does not list fails`() {
        val project = project("filter:\n  include:\n    - psfilename: \"nope.txt\"", psTool)
        val error = assertThrows(Exception::class.java) { traced(project) }
        // The failure arrives wrapped, so the message is checked on the innermost cause.
        assertEquals("Filter with filename nope.txt is not found.", generateSequence<Throwable>(error) { it.cause }.last().message)
    }
}
