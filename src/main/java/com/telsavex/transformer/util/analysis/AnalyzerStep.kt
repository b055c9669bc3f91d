package com.telsavex.transformer.util.analysis

import com.telsavex.transformer.analysis.storage.Storage
import com.telsavex.transformer.instrumentation.InstrumentationConfig
import com.telsavex.transformer.instrumentation.logging.buildlog.Logger

/**
 * One pass over every input class of the app, run before the classes are instrumented.
 */
interface AnalyzerStep {
    fun analyze(className: String, bytes: ByteArray)
}

interface AnalyzerStepFactory {
    fun createAnalyzerStep(storage: Storage, config: InstrumentationConfig, logger: Logger): AnalyzerStep
}
