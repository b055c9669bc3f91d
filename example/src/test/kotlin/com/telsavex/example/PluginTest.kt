/*
 * Exercises the plugin as registered on a project from project(). The cases cover the names and
 * order of its two transforms, variant selection through the telsaVex container, and
 * ResourceTransform copying folders and jars. They also cover ClassTransform's output and change
 * log, and its falling back to the original bytes when instrumenting a class throws.
 */
package com.telsavex.example

import com.telsavex.transformer.plugin.extensions.VariantConfiguration
import org.gradle.api.NamedDomainObjectContainer
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File
import java.nio.file.Files

class PluginTest {
    /**
     * A single class with one method, f, used as a plainly traceable input.
     */
    private val app = "a/App.java" to "package a; public class App { public int f(int x) { return x + 1; } }"

    @Test
    fun `the plugin registers both transforms`() {
        val names = Host.android(project()).transforms.map { it.name }
        // The order is checked too: ClassTransform first, then ResourceTransform.
        assertEquals(listOf("ClassTransform", "ResourceTransform"), names)
    }

    @Test
    fun `variants are chosen by the telsaVex block`() {
        val project = project()
        val transform = Host.transform(project, "ClassTransform")
        assertTrue(Host.applies(transform, "freeDebug"), "an empty block applies to all")
        @Suppress("UNCHECKED_CAST")
        val block = project.extensions.getByName("telsaVex") as NamedDomainObjectContainer<VariantConfiguration>
        // Once the block has entries, freeRelease is taken through the release entry. freeDebug is
        // refused through the disabled debug entry, and staging, which no entry names, is refused
        // as well.
        block.create("release")
        block.create("debug") { it.isEnabled = false }
        assertTrue(Host.applies(transform, "freeRelease"))
        assertFalse(Host.applies(transform, "freeDebug"))
        assertFalse(Host.applies(transform, "staging"))
    }

    @Test
    fun `ResourceTransform copies folders and jars and refuses an escaping entry`() {
        val project = project()
        // The folder holds x/y.txt containing the text y.
        val folder = Files.createTempDirectory("res").toFile().also { File(it, "x/y.txt").apply { parentFile.mkdirs(); writeText("y") } }
        val good = jar("r/z.txt" to "z".toByteArray())
        // This jar's only entry name climbs two folders up, out of any output folder it would be
        // unpacked into.
        val bad = jar("../../evil.txt" to "evil".toByteArray())
        // The inputs are, in order, the folder, the good jar and the bad jar; output/0 and
        // output/1 below are the first two content locations.
        val out = Host.run(project, Host.transform(project, "ResourceTransform"), "debug", listOf(folder, good, bad), File(project.buildDir, "res"))
        assertEquals("y", File(out, "0/x/y.txt").readText())
        assertEquals("z", File(out, "1/r/z.txt").readText())
        // Neither the output folder nor the build folder gains evil.txt.
        assertFalse(File(out, "evil.txt").exists() || File(project.buildDir, "evil.txt").exists())
        val copy = out.walk().single { it.name.endsWith(".jar") }
        // The escaping jar is not unpacked but copied whole, byte for byte, as the one .jar in the
        // output.
        assertArrayEquals(bad.readBytes(), copy.readBytes(), "the bad jar is copied as it is")
        // Lists the targets of this process's open file descriptors through /proc/self/fd; links
        // that cannot be read are dropped. Where /proc is absent, listFiles returns null and the
        // !! throws.
        val open = File("/proc/self/fd").listFiles()!!.mapNotNull { runCatching { Files.readSymbolicLink(it.toPath()).toString() }.getOrNull() }
        assertFalse(good.canonicalPath in open || bad.canonicalPath in open, "both jars are closed")
    }

    @Test
    fun `ClassTransform writes every input class and the change log`() {
        val project = project()
        val classes = javac(app)
        // A jar whose single entry is b/Lib.class, compiled separately.
        val lib = jar("b/Lib.class" to classFile(javac("b/Lib.java" to "package b; public class Lib { }"), "b/Lib").readBytes())
        val out = transformClasses(project, classes, lib)
        assertTrue(javap(output(out, "a/App")).contains("PSTrace.end"))
        val libOut = File.createTempFile("Lib", ".class")
        // The jar input comes back as output/1.jar, and its entry is copied to a temporary file so
        // javap can read it.
        java.util.jar.JarFile(File(out, "1.jar")).use { libOut.writeBytes(it.getInputStream(it.getJarEntry("b/Lib.class")).readBytes()) }
        assertTrue(javap(libOut).contains("PSTrace"))
        // The change log sits in the root project folder with a name of the form
        // changelog-...-debug for the debug variant; single fails unless exactly one file matches.
        val changeLog = project.rootDir.listFiles()!!.single { it.name.startsWith("changelog-") && it.name.endsWith("-debug") }
        // Each changed method is listed as owner::name followed by the visitor that changed it.
        assertTrue(changeLog.readText().contains("a/App::f TraceMethodVisitor"))
    }

    @Test
    fun `a class whose instrumentation throws is written unchanged`() {
        // This expansion on Bad.f is what makes instrumenting a/Bad throw.
        val project = project(
            """
            args:
              methods:
                - location: "a/Bad::f(Ljava/util/function/Supplier;)V"
                  expansion: ["0:get()"]
            """.trimIndent()
        )
        val classes = javac(app, "a/Bad.java" to "package a; public class Bad { public void f(java.util.function.Supplier<String> s) { } }")
        val out = transformClasses(project, classes)
        // a/Bad's output equals its input bytes, while a/App in the same run is still traced.
        assertArrayEquals(classFile(classes, "a/Bad").readBytes(), output(out, "a/Bad").readBytes())
        assertTrue(javap(output(out, "a/App")).contains("PSTrace"))
    }
}
