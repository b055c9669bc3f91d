/*
 * Holds the run's settings as read-only values. The one exception is ignoreClassesList, whose
 * strings are compiled into regexes once, when the object is built.
 */
package com.telsavex.transformer.instrumentation

import com.telsavex.transformer.instrumentation.filters.ClassFilter
import com.telsavex.transformer.instrumentation.location.LocationMapSettings
import com.telsavex.transformer.instrumentation.logging.special.ArgsLogger
import com.telsavex.transformer.instrumentation.logging.special.SpecialLogger
import java.net.URL

/**
 * Everything the injectors read, built once per transform run by TransformInitializer.doInit.
 */
class InstrumentationConfig(
    val version: String,
    val runtimeClassPath: List<URL>,
    val visits: Boolean,
    val zeroShot: Boolean,
    val filter: ClassFilter,
    val argsLoggers: List<ArgsLogger>,
    val specialLoggers: List<SpecialLogger>,
    val savingEnabled: Boolean,
    val savingClassesEnabled: Boolean,
    val savingSlicesEnabled: Boolean,
    val frameCounterEnabled: Boolean,
    val frameSampleRate: Int,
    val frameSampleFlushRate: Int,
    val frameSamplePreCompressEnabled: Boolean,
    val frameSampleScaling: Float,
    val frameRenderingDelaySamplingThreshold: Long,
    val frameCapturingOffMainEnabled: Boolean,
    val locationMapSettings: LocationMapSettings?,
    val ignoreClassesList: List<String>,
    val gitData: String,
    val userSessionRemoteLoggingEnabled: Boolean,
) {
    class IgnoredClass(val classRegex: Regex)

    /**
     * Each entry is taken as a full regular expression, not a glob. An invalid pattern throws
     * here, so building the whole config fails.
     */
    val ignoreClassesFilterList: List<IgnoredClass> = ignoreClassesList.map { IgnoredClass(Regex(it)) }
}
