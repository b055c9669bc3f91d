/*
 * Feeds each app class's bytes to two shared stores. The AnalyzerChain records the class's members
 * and hierarchy, and the UsageIndex records what the class calls and references. The Factory takes
 * both stores from the ServiceLocator, so they must be registered before the first step is
 * created, as TransformerPlugin.apply does.
 */
package com.telsavex.transformer.analysis

import com.telsavex.shadow.org.objectweb.asm.ClassReader
import com.telsavex.transformer.analysis.analyzers.AnalyzerChain
import com.telsavex.transformer.analysis.storage.Storage
import com.telsavex.transformer.analysis.usages.UsageIndex
import com.telsavex.transformer.analysis.visitors.UsageClassVisitor
import com.telsavex.transformer.instrumentation.InstrumentationConfig
import com.telsavex.transformer.instrumentation.logging.buildlog.Logger
import com.telsavex.transformer.util.ServiceLocator
import com.telsavex.transformer.util.analysis.AnalyzerStep
import com.telsavex.transformer.util.analysis.AnalyzerStepFactory

/**
 * The step the plugin registers by default: reads each app class into the AnalyzerChain and its
 * usages into the UsageIndex.
 */
class UsageAnalyzerStep(private val analyzer: AnalyzerChain, private val usageIndex: UsageIndex) : AnalyzerStep {
    override fun analyze(className: String, bytes: ByteArray) {
        analyzer.analyze(bytes)
        // Frames are skipped because the visitor only reads instructions and nothing is written
        // back.
        ClassReader(bytes).accept(UsageClassVisitor(usageIndex), ClassReader.SKIP_FRAMES)
    }

    object Factory : AnalyzerStepFactory {
        override fun createAnalyzerStep(storage: Storage, config: InstrumentationConfig, logger: Logger): AnalyzerStep =
            UsageAnalyzerStep(ServiceLocator.get(AnalyzerChain::class.java), ServiceLocator.get(UsageIndex::class.java))
    }
}
