/*
 * Holds the plugin configuration read from YAML by hoplite, as a tree of data classes. Most fields
 * have defaults, so fromYaml needs only the keys the text sets. Optional sections are nullable and
 * stay null when absent, while the others default to a section built from its own defaults.
 */
package com.telsavex.transformer.util.config

import com.sksamuel.hoplite.ConfigLoader
import com.sksamuel.hoplite.yaml.YamlPropertySource

/**
 * The plugin's YAML configuration. Every key has a default, so a missing file or key gives a
 * working configuration.
 */
data class Configuration(
    val pluginVersion: String = "1.0.0",
    val logger: LoggerSpec = LoggerSpec(),
    val filter: FilterSpec = FilterSpec(),
    val usages: UsagesSpec? = null,
    val special: List<SpecialSpec> = emptyList(),
    val args: ArgsSpec? = null,
    val storage: StorageSpec = StorageSpec(),
    val frameCounter: FrameCounterSpec? = null,
    val locationMap: LocationMapSpec? = null,
    val ignoreClassesList: List<String> = emptyList(),
    val userSession: UserSessionSpec? = null,
    val instrument: InstrumentSpec = InstrumentSpec(),
    val cachedConfigFiles: CachedConfigFiles? = null,
    val changeLogDirectory: String? = null,
) {
    data class LoggerSpec(val visits: Boolean = false)

    data class FilterSpec(
        val include: List<FilterItemSpec> = emptyList(),
        val exclude: List<FilterItemSpec> = emptyList(),
        val pinned: List<FilterItemSpec> = emptyList(),
        val zeroShot: Boolean = false,
    )

    /**
     * One filter: a filter file (filename), a local glob file (local), a GitHub file (github), a
     * PSTool filter (psfileid, psfilename) or a glob pattern.
     */
    data class FilterItemSpec(
        val filename: String? = null,
        val local: String? = null,
        val github: String? = null,
        val psfileid: String? = null,
        val psfilename: String? = null,
        val pattern: String? = null,
        val extends: String? = null,
        val prevent: String? = null,
        val inverse: Boolean = false,
    )

    data class UsagesSpec(
        val methods: List<String>? = null,
        val classes: List<String>? = null,
        val mixedMode: Boolean? = null,
    )

    /**
     * location has no default, as in ArgsMethodSpec, so a special entry without it makes fromYaml
     * fail.
     */
    data class SpecialSpec(
        val location: String,
        val position: Int = -1,
        val multiplePositions: List<Int>? = null,
        val logMethod: String? = null,
        val logObj: Boolean = false,
        val static: Boolean = false,
        val logResult: Boolean = false,
    )

    data class ArgsSpec(val methods: List<ArgsMethodSpec>? = null)

    data class ArgsMethodSpec(val location: String, val expansion: List<String>? = null)

    data class StorageSpec(
        val savingEnabled: Boolean = false,
        val savingClassesEnabled: Boolean = false,
        val savingSlicesEnabled: Boolean = false,
    )

    /**
     * Apart from enabled, every field is nullable, so a key the YAML leaves out stays null rather
     * than taking a number.
     */
    data class FrameCounterSpec(
        val enabled: Boolean = false,
        val sampleRate: Int? = null,
        val sampleFlushRate: Int? = null,
        val samplePreCompressEnabled: Boolean? = null,
        val sampleScaling: Float? = null,
        val renderingDelaySamplingThreshold: Long? = null,
        val captureOffMainEnabled: Boolean? = null,
    )

    data class LocationMapSpec(val mixedMode: Boolean = false, val legacy: Boolean = false, val path: String? = null)

    data class UserSessionSpec(val remoteLoggingEnabled: Boolean = false)

    data class InstrumentSpec(val kotlin: Boolean = true, val java: Boolean = true)

    data class CachedConfigFiles(val data: Map<String, String>? = null)

    companion object {
        // The given text is the loader's only source, and loadConfigOrThrow throws on a missing
        // required field or a value of the wrong type rather than returning a partial
        // configuration.
        fun fromYaml(yaml: String): Configuration =
            ConfigLoader.Builder().addSource(YamlPropertySource(yaml)).build().loadConfigOrThrow()
    }
}
