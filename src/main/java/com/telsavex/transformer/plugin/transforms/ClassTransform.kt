/*
 * Runs the class-instrumentation step of the Android build for each variant that PSTransform
 * accepts, taking compiled CLASSES content. Callers register AnalyzerStepFactory instances
 * beforehand through the chaining registerAnalyzerStepFactory. transform then hands that list, the
 * storage, configuration, invocation and the android extension's boot classpath to
 * ClassTransformImpl, calling doInit before doIt. When that returns, the elapsed time is logged
 * and the global ChangeLog is written to a file named after the build id and the variant that the
 * build event logger reports as current.
 */
package com.telsavex.transformer.plugin.transforms

import com.android.build.api.transform.QualifiedContent.ContentType
import com.android.build.api.transform.QualifiedContent.DefaultContentType
import com.android.build.api.transform.TransformInvocation
import com.android.build.gradle.AppExtension
import com.telsavex.transformer.analysis.storage.Storage
import com.telsavex.transformer.instrumentation.logging.buildlog.Logger
import com.telsavex.transformer.instrumentation.logging.changelog.ChangeLog
import com.telsavex.transformer.plugin.extensions.VariantConfiguration
import com.telsavex.transformer.plugin.logging.PluginBuildEventLogger
import com.telsavex.transformer.util.analysis.AnalyzerStepFactory
import com.telsavex.transformer.util.config.Configuration
import com.telsavex.transformer.util.div
import org.gradle.api.NamedDomainObjectContainer
import org.gradle.api.Project
import java.io.File

class ClassTransform(
    private val project: Project,
    psExtension: NamedDomainObjectContainer<VariantConfiguration>,
    config: Configuration,
    private val storage: Storage,
    buildId: String,
    logger: Logger,
    private val buildLogger: PluginBuildEventLogger
) : PSTransform(psExtension, config, buildId, logger) {

    /**
     * Filled by registerAnalyzerStepFactory and passed to each ClassTransformImpl created in
     * transform, so factories have to be registered before the build calls transform.
     */
    private val analyzerStepFactories: MutableList<AnalyzerStepFactory> = mutableListOf()

    override fun getName(): String = ClassTransform::class.java.simpleName

    override fun getInputTypes(): Set<ContentType> = typeClasses

    /**
     * This is the main method of transform. For each variant build there is a transformInvocation
     * with an input to all compiled classes (user classes, external libs and may be something else).
     * It is possible to modify them. In incremental mode there is a way to collect only changed
     * classes. It is configured with @isIncremental fun.
     * @see TransformInvocation for details
     */
    override fun transform(transformInvocation: TransformInvocation) {
        logger.quiet("ClassTransform starting")
        val t1 = System.currentTimeMillis()

        // Requires the android application extension; if it is missing or of another type, the
        // cast throws and the transform fails before any work is done.
        val appExtension = project.extensions.findByName("android") as AppExtension
        val classTransformImpl = ClassTransformImpl(
                project,
                config, storage, analyzerStepFactories,
                transformInvocation, appExtension.bootClasspath,
                buildId, logger
        )
        classTransformImpl.doInit()
        classTransformImpl.doIt()
        logger.quiet("ClassTransform took ${System.currentTimeMillis() - t1} ms")
        saveChangeLog()
    }

    private fun saveChangeLog() {
        // The directory is chosen by precedence: the configured changeLogDirectory, then the
        // PS_CHANGE_LOG_DIRECTORY environment variable, then the root project directory.
        val changeLogDirectoryPath = config.changeLogDirectory ?: System.getenv("PS_CHANGE_LOG_DIRECTORY") ?: project.rootDir.absolutePath

        val changeLogDirectory = File(changeLogDirectoryPath)
        if (!changeLogDirectory.exists())
            changeLogDirectory.mkdirs()
        // For build id abc and current variant freeDebug, the file is changelog-abc-freeDebug
        // inside that directory.
        val changeLogFile = changeLogDirectory / "changelog-$buildId-${buildLogger.getCurrentTransformedVariant()}"
        ChangeLog.save(changeLogFile.absolutePath)
        logger.info("ChangeLog saved to ${changeLogFile.absolutePath}")
    }


    fun registerAnalyzerStepFactory(factory: AnalyzerStepFactory): ClassTransform {
        analyzerStepFactories.add(factory)
        return this
    }

    private val typeClasses: Set<ContentType> = setOf<ContentType>(DefaultContentType.CLASSES)

}
