/*
 * Filters class names by exact membership in a set, with no patterns or prefixes. Each accepted
 * name is logged at debug level, and rejected ones are not logged.
 */
package com.telsavex.transformer.util.filters

import com.telsavex.transformer.instrumentation.filters.ClassFilter
import com.telsavex.transformer.instrumentation.logging.buildlog.Logger

/**
 * Accepts the classes named in a filter file.
 */
class SimpleFilter(private val names: Set<String>, private val logger: Logger) : ClassFilter {
    override fun accept(className: String): Boolean =
        (className in names).also { if (it) logger.debug("Filter file takes $className") }
}
