package com.telsavex.example

import org.gradle.api.Project
import java.io.File
import java.net.URLClassLoader
import java.nio.file.Files
import java.util.jar.JarEntry
import java.util.jar.JarOutputStream
import java.util.spi.ToolProvider
import javax.tools.ToolProvider as JavaTools

/** Compiles Java sources ("path/Name.java" to code) into a new folder. */
fun javac(vararg sources: Pair<String, String>, classpath: List<File> = emptyList()): File {
    val src = Files.createTempDirectory("src").toFile()
    val out = Files.createTempDirectory("classes").toFile()
    val files = sources.map { (path, code) -> File(src, path).apply { parentFile.mkdirs(); writeText(code) } }
    val cp = (classpath + listOf(File(System.getenv("ANDROID_JAR_PATH")))).joinToString(File.pathSeparator)
    check(JavaTools.getSystemJavaCompiler().run(null, null, null, "-g", "-cp", cp, "-d", out.path, *files.map { it.path }.toTypedArray()) == 0)
    return out
}

/** The runtime PSTrace stand-in from stubs/, compiled. */
val runtime: File by lazy { javac("PSTrace.java" to File("../stubs/module/com/telsavex/transformer/module/PSTrace.java").readText()) }

fun jar(vararg entries: Pair<String, ByteArray>): File = Files.createTempFile("input", ".jar").toFile().also { file ->
    JarOutputStream(file.outputStream()).use { out ->
        entries.forEach { (name, bytes) -> out.putNextEntry(JarEntry(name)); out.write(bytes); out.closeEntry() }
    }
}

/** A new project with this telsavex.yml, other files and local.properties settings, and the plugin applied. */
fun project(yaml: String? = null, settings: Map<String, String> = emptyMap(), files: Map<String, String> = emptyMap()): Project {
    val dir = Files.createTempDirectory("project").toFile()
    (files + listOfNotNull(yaml?.let { "telsavex.yml" to it })).forEach { (name, text) -> File(dir, name).writeText(text) }
    return Host.project(dir, settings)
}

/** a/Keep, a/Skip and b/Out, each with one method. */
val filterClasses: File by lazy {
    javac(
        "a/Keep.java" to "package a; public class Keep { void f() { } }",
        "a/Skip.java" to "package a; public class Skip { void f() { } }",
        "b/Out.java" to "package b; public class Out { void f() { } }"
    )
}

/** Which of filterClasses the project's ClassTransform traces. */
fun traced(project: Project): List<String> {
    val out = transformClasses(project, filterClasses)
    return listOf("a/Keep", "a/Skip", "b/Out").filter { javap(output(out, it)).contains("PSTrace.end") }
}

/** Runs ClassTransform over inputs for "debug"; returns its output folder. */
fun transformClasses(project: Project, vararg inputs: File): File =
    Host.run(project, Host.transform(project, "ClassTransform"), "debug", inputs.toList(), File(project.buildDir, "out"))

/** The class file of name in the first folder input's output. */
fun output(out: File, name: String): File = File(out, "0/$name.class")

fun classFile(classes: File, name: String): File = File(classes, "$name.class")

fun javap(file: File): String {
    val text = java.io.StringWriter()
    ToolProvider.findFirst("javap").get().run(java.io.PrintWriter(text), java.io.PrintWriter(text), "-c", "-p", file.path)
    return text.toString()
}

/** Runs static method of the rewritten class against the runtime stand-in; returns what PSTrace recorded. */
fun runTraced(out: File, className: String, method: String): List<String> {
    val kotlin = Unit::class.java.protectionDomain.codeSource.location
    val folders = out.listFiles()!!.filter { it.isDirectory }.map { it.toURI().toURL() }
    val loader = URLClassLoader((folders + listOf(runtime.toURI().toURL(), kotlin)).toTypedArray(), null)
    val events = loader.loadClass("com.telsavex.transformer.module.PSTrace").getField("EVENTS").get(null) as List<*>
    loader.loadClass(className).getMethod(method).invoke(null)
    return events.map { it.toString() }
}
