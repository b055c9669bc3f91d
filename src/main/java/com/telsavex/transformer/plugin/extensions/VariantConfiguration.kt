package com.telsavex.transformer.plugin.extensions

/**
 * One block of the telsaVex DSL: the variants whose name contains name, and whether the plugin
 * applies to them.
 */
open class VariantConfiguration(val name: String) {
    var isEnabled: Boolean = true
}
