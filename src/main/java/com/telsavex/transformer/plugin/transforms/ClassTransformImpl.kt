/*
 * Runs one transform invocation in two passes over the same inputs. The first hands the bytes of
 * every .class file, from directory and jar inputs alike, to each analyzer step, then calls
 * postAnalyze. The second writes every file and jar entry to the location the output provider
 * gives, rewriting instrumentable class files through processClassStream and copying the rest
 * unchanged. Before both passes, the variant name is stored on the registered build event logger
 * when that logger is a PluginBuildEventLogger.
 */
package com.telsavex.transformer.plugin.transforms

import com.android.build.api.transform.Format
import com.android.build.api.transform.TransformInvocation
import com.android.build.gradle.AppExtension
import com.telsavex.shadow.org.apache.commons.io.FileUtils
import com.telsavex.transformer.analysis.analyzers.AnalyzerChain
import com.telsavex.transformer.analysis.storage.Storage
import com.telsavex.transformer.instrumentation.logging.buildlog.BuildEventLog
import com.telsavex.transformer.instrumentation.logging.buildlog.Logger
import com.telsavex.transformer.plugin.logging.PluginBuildEventLogger
import com.telsavex.transformer.plugin.util.ensureDirectoryExists
import com.telsavex.transformer.plugin.util.normalizedRelativeFilePath
import com.telsavex.transformer.util.ServiceLocator
import com.telsavex.transformer.util.analysis.AnalyzerStepFactory
import com.telsavex.transformer.util.config.Configuration
import com.telsavex.transformer.util.transforms.TransformInitializer
import org.gradle.api.Project
import java.io.File
import java.net.URL
import java.util.jar.JarEntry
import java.util.jar.JarFile
import java.util.jar.JarOutputStream

/**
 * One ClassTransform run: analyzes every input class, then writes every directory and jar input to
 * its output, class files through processClassStream.
 */
class ClassTransformImpl(
    private val project: Project,
    config: Configuration,
    storage: Storage,
    analyzerStepFactories: List<AnalyzerStepFactory>,
    private val transformInvocation: TransformInvocation,
    private val bootClasspath: List<File>,
    buildId: String,
    private val logger: Logger
) : TransformInitializer(config, storage, analyzerStepFactories, buildId, logger) {

    private val inputs = transformInvocation.inputs

    override fun getProjectRoot(): File = project.rootDir

    override fun analyzePlatform() {
        val android = project.extensions.getByType(AppExtension::class.java)
        val analyzer = ServiceLocator.get(AnalyzerChain::class.java)
        // A stubs jar found for the compile SDK replaces the whole boot classpath. The isFile
        // filter applies in both cases, so directories are skipped, and a stubs path that is not a
        // file analyzes nothing rather than falling back to the boot classpath.
        val platform = tryGetStubsJarPath(android.compileSdkVersion.orEmpty(), android.sdkDirectory)
        (platform?.let(::listOf) ?: bootClasspath).filter { it.isFile }.forEach(analyzer::analyzeJar)
    }

    override fun buildRuntimeClasspath(): List<URL> =
        (bootClasspath + inputs.flatMap { input -> input.directoryInputs.map { it.file } + input.jarInputs.map { it.file } })
            .map { it.toURI().toURL() }

    /**
     * The as? cast leaves the variant unrecorded when another BuildEventLog is registered. With
     * none registered, ServiceLocator.get throws NoSuchElementException before any input is read.
     */
    fun doIt() {
        (ServiceLocator.get(BuildEventLog::class.java) as? PluginBuildEventLogger)
            ?.setCurrentTransformedVariant(transformInvocation.context.variantName)

        // Directory paths are made '/'-separated and relative to the input root, so
        // root/com/a/B.class reaches analyze as com/a/B.class, the same shape as a jar entry name.
        inputs.forEach { input ->
            input.directoryInputs.forEach { di ->
                FileUtils.iterateFiles(di.file, arrayOf("class"), true).forEach { file ->
                    analyze(di.file.normalizedRelativeFilePath(file), file.readBytes())
                }
            }
            input.jarInputs.forEach { ji ->
                JarFile(ji.file).use { jar ->
                    jar.entries().asSequence().filter { it.name.endsWith(".class") }
                        .forEach { analyze(it.name, jar.getInputStream(it).readBytes()) }
                }
            }
        }
        // Runs once, after every input has been analyzed and before the first output is written.
        postAnalyze()

        val outputProvider = transformInvocation.outputProvider
        inputs.forEach { input ->
            input.directoryInputs.forEach { di ->
                val dirOutput = outputProvider.getContentLocation(di.name, di.contentTypes, di.scopes, Format.DIRECTORY)
                // With no extension list every file is visited, so resources are copied along with
                // the classes, each under the same relative path in dirOutput.
                FileUtils.iterateFiles(di.file, null, true).forEach { file ->
                    val relative = di.file.normalizedRelativeFilePath(file)
                    val outFile = File(dirOutput, relative)
                    outFile.parentFile.ensureDirectoryExists()
                    if (isInstrumentableClassFile(relative)) {
                        file.inputStream().use { from -> outFile.outputStream().use { processClassStream(relative, from, it) } }
                    } else {
                        file.copyTo(outFile, overwrite = true)
                    }
                }
            }
            input.jarInputs.forEach { ji ->
                val jarOutput = outputProvider.getContentLocation(ji.name, ji.contentTypes, ji.scopes, Format.JAR)
                jarOutput.parentFile.ensureDirectoryExists()
                JarFile(ji.file).use { jar ->
                    JarOutputStream(jarOutput.outputStream()).use { out ->
                        jar.entries().asSequence().forEach { entry ->
                            out.putNextEntry(JarEntry(entry.name))
                            jar.getInputStream(entry).use { from ->
                                if (!entry.isDirectory && isInstrumentableClassFile(entry.name)) {
                                    processClassStream(entry.name, from, out)
                                } else {
                                    from.copyTo(out)
                                }
                            }
                            out.closeEntry()
                        }
                    }
                }
            }
        }
    }

    private fun analyze(path: String, bytes: ByteArray) {
        // For example, com/a/B.class gives com/a/B, and every analyzer step gets that name and the
        // same byte array.
        val className = path.removeSuffix(".class")
        analyzerSteps.forEach { it.analyze(className, bytes) }
    }
}
