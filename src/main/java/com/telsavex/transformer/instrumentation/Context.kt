package com.telsavex.transformer.instrumentation

import com.telsavex.transformer.analysis.analyzers.BaseAnalyzer
import com.telsavex.transformer.instrumentation.logging.buildlog.Logger

/**
 * What every injector and visitor of one transform run shares.
 */
class Context(val config: InstrumentationConfig, val analyzer: BaseAnalyzer, val logger: Logger)
