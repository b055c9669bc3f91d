package com.telsavex.transformer.util.config

import com.telsavex.transformer.util.div
import com.telsavex.transformer.util.getConfigGitHubLocation
import com.telsavex.transformer.util.getConfigGitHubToken
import com.telsavex.transformer.util.getConfigPSToolLocation
import com.telsavex.transformer.util.getConfigPSToolToken
import com.telsavex.transformer.util.location.GitHubLocation
import com.telsavex.transformer.util.location.PSLocation
import java.io.File
import java.util.Properties

/**
 * Loads the plugin's Configuration and the PSTool filters, reporting where from through log.
 */
class ConfigLoader(private val log: (String) -> Unit) {

    /**
     * psfileid is "project:id"; psfilename is looked up in the meta of the PSTool location
     * ("project:tag") named in settings.
     */
    fun loadFilterPSTool(spec: Configuration.FilterItemSpec, settings: Properties): String {
        val location = spec.psfileid?.let { PSLocation.fromId(it) }
            ?: PSLocation.fromTag(settings.getConfigPSToolLocation().orEmpty(), spec.psfilename)
        log("Loading PSTool filter from ${location.project}")
        return location.loadFilter(settings.getConfigPSToolToken().orEmpty())
    }

    /**
     * The project's CONFIG_FILE_NAME first, then the GitHub location, then the PSTool location
     * named in settings; the defaults when none is there.
     */
    fun load(projectRoot: File, settings: Properties): Configuration {
        val file = projectRoot / CONFIG_FILE_NAME
        if (file.exists()) {
            log("Loading configuration from ${file.absolutePath}")
            return Configuration.fromYaml(file.readText())
        }
        settings.getConfigGitHubLocation()?.let {
            val location = GitHubLocation.fromString(it, "main")
            log("Loading configuration from $location")
            return Configuration.fromYaml(location.load(settings.getConfigGitHubToken()))
        }
        settings.getConfigPSToolLocation()?.let {
            log("Loading configuration from PSTool $it")
            return PSLocation.fromTag(it).loadConfig(settings.getConfigPSToolToken().orEmpty())
                ?: throw IllegalStateException("PSTool configuration $it is not found")
        }
        log("No configuration found, using the defaults")
        return Configuration()
    }

    companion object {
        const val CONFIG_FILE_NAME = "telsavex.yml"
    }
}
