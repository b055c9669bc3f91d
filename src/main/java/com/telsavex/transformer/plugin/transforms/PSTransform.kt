/*
 * Shared base for the plugin's transforms: it decides per variant whether to run from the telsaVex
 * configuration container, and fixes the scopes and non-incremental mode for its subclasses.
 */
package com.telsavex.transformer.plugin.transforms

import com.android.build.api.transform.QualifiedContent.Scope
import com.android.build.api.transform.Transform
import com.android.build.api.variant.VariantInfo
import com.telsavex.transformer.instrumentation.logging.buildlog.Logger
import com.telsavex.transformer.plugin.extensions.VariantConfiguration
import com.telsavex.transformer.util.config.Configuration
import org.gradle.api.NamedDomainObjectContainer

abstract class PSTransform(
    private val psExtension: NamedDomainObjectContainer<VariantConfiguration>,
    protected val config: Configuration,
    protected val buildId: String,
    protected val logger: Logger
) : Transform() {

    companion object {
        /**
         * Held in the companion, so one flag is shared by every instance; it is set true whenever
         * applyToVariant accepts a variant, and nothing here resets it.
         */
        var appliedToAnyVariant: Boolean = false
    }

    override fun applyToVariant(variant: VariantInfo?): Boolean {
        if (variant == null)
            return false

        if (psExtension.isEmpty()) {
            logger.debug("Empty or missing telsaVex block. Applying plugin for variant " + variant.fullVariantName)
            PSTransform.appliedToAnyVariant = true
            return true
        }

        // An entry matches when its name, as written or with its first letter capitalized, occurs
        // in the full variant name: entry release matches variant freeRelease through Release. The
        // variant is accepted if any matching entry is enabled.
        val matched = psExtension.matching {
            variant.fullVariantName.contains(it.name, ignoreCase = false) ||
                    variant.fullVariantName.contains(it.name.capitalize(), ignoreCase = false)
        }
        val apply = matched.any { it.isEnabled }

        return if (apply) {
            logger.debug("Applying plugin for variant " + variant.fullVariantName)
            PSTransform.appliedToAnyVariant = true
            true
        } else {
            logger.debug("Skipping plugin for variant " + (variant.fullVariantName ?: "unknown"))
            false
        }
    }
    private val scopes: Set<Scope> = setOf<Scope>(Scope.PROJECT, Scope.SUB_PROJECTS, Scope.EXTERNAL_LIBRARIES)

    override fun getScopes(): MutableSet<in Scope> = scopes.toMutableSet()

    override fun isIncremental(): Boolean = false
}
