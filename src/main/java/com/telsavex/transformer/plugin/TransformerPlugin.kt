/*
 * Wires the transformer into a Gradle project. It registers the telsaVex variant container, loads
 * the config, picks a build id, creates the build/telsavex folder, and puts the shared analyzer,
 * usage index and event log into the ServiceLocator. The class and resource transforms are
 * registered only once the android application plugin is present, and both share the same config,
 * build id and logger.
 */
package com.telsavex.transformer.plugin

import com.android.build.gradle.AppExtension
import com.telsavex.transformer.analysis.UsageAnalyzerStep
import com.telsavex.transformer.analysis.analyzers.AnalyzerChain
import com.telsavex.transformer.analysis.storage.Storage
import com.telsavex.transformer.analysis.usages.UsageIndex
import com.telsavex.transformer.instrumentation.logging.buildlog.BuildEventLog
import com.telsavex.transformer.plugin.extensions.VariantConfiguration
import com.telsavex.transformer.plugin.logging.PluginBuildEventLogger
import com.telsavex.transformer.plugin.logging.PluginLogger
import com.telsavex.transformer.plugin.transforms.ClassTransform
import com.telsavex.transformer.plugin.transforms.ResourceTransform
import com.telsavex.transformer.plugin.util.ensureDirectoryExists
import com.telsavex.transformer.util.ServiceLocator
import com.telsavex.transformer.util.config.ConfigLoader
import com.telsavex.transformer.util.div
import com.telsavex.transformer.util.loadSettings
import org.gradle.api.Plugin
import org.gradle.api.Project
import java.util.UUID

/**
 * Plugin id "com.telsavex.transformer": registers ClassTransform and ResourceTransform with the
 * android application extension.
 */
class TransformerPlugin : Plugin<Project> {
    override fun apply(project: Project) {
        val psExtension = project.container(VariantConfiguration::class.java)
        project.extensions.add("telsaVex", psExtension)

        val logger = PluginLogger(project.logger)
        val config = ConfigLoader { logger.quiet(it) }.load(project.projectDir, loadSettings(project.rootDir))
        // Each apply call draws a new random UUID, which both transforms then share.
        val buildId = UUID.randomUUID().toString()
        val storage = Storage((project.buildDir / "telsavex").ensureDirectoryExists())
        val buildLogger = PluginBuildEventLogger(logger)

        // These are registered before any transform exists, because UsageAnalyzerStep.Factory and
        // GlobFilter look them up from the ServiceLocator.
        ServiceLocator.register(AnalyzerChain::class.java, AnalyzerChain())
        ServiceLocator.register(UsageIndex::class.java, UsageIndex())
        ServiceLocator.register(BuildEventLog::class.java, buildLogger)

        // withId runs the block at once if the application plugin is already applied, and
        // otherwise runs it when that plugin is applied later.
        project.plugins.withId("com.android.application") {
            val android = project.extensions.getByType(AppExtension::class.java)
            android.registerTransform(
                ClassTransform(project, psExtension, config, storage, buildId, logger, buildLogger)
                    .registerAnalyzerStepFactory(UsageAnalyzerStep.Factory)
            )
            android.registerTransform(ResourceTransform(psExtension, config, buildId, logger))
        }
    }
}
