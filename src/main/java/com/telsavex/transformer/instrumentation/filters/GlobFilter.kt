package com.telsavex.transformer.instrumentation.filters

import com.telsavex.transformer.analysis.analyzers.AnalyzerChain
import com.telsavex.transformer.util.ServiceLocator

/**
 * A glob over internal class names: "*" matches within one segment, "**" across segments. extends
 * narrows the match to classes with a super class or interface that this glob matches; prevent
 * drops the classes whose name matches it.
 */
class GlobFilter(pattern: String, extends: String? = null, prevent: String? = null) : ClassFilter {
    private val regex = toRegex(pattern)
    private val extendsRegex = extends?.let(::toRegex)
    private val preventRegex = prevent?.let(::toRegex)

    override fun accept(className: String): Boolean =
        regex.matches(className) &&
            (preventRegex == null || !preventRegex.matches(className)) &&
            (extendsRegex == null || ServiceLocator.get(AnalyzerChain::class.java).let { analyzer ->
                (analyzer.getSuperClassesRecursively(className) + analyzer.getFullClassInterfacesRecursively(className))
                    .any { extendsRegex.matches(it) }
            })

    private fun toRegex(glob: String): Regex =
        Regex(glob.replace('.', '/').split("**").joinToString(".*") { part ->
            part.split("*").joinToString("[^/]*") { Regex.escape(it) }
        })
}
