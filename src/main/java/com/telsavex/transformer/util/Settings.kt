package com.telsavex.transformer.util

import java.io.File
import java.util.Properties

/**
 * The project's local.properties; an empty set when it has none.
 */
fun loadSettings(projectRoot: File): Properties = Properties().apply {
    (projectRoot / "local.properties").takeIf { it.exists() }?.reader(Charsets.UTF_8)?.use(::load)
}

/** The configuration's GitHub location, "owner/repo/path@ref". */
fun Properties.getConfigGitHubLocation(): String? = getProperty("telsavex.config.github")

fun Properties.getConfigGitHubToken(): String? = getProperty("telsavex.config.github.token")

/** The configuration's PSTool location, "project:tag". */
fun Properties.getConfigPSToolLocation(): String? = getProperty("telsavex.config.pstool")

fun Properties.getConfigPSToolToken(): String? = getProperty("telsavex.config.pstool.token")
