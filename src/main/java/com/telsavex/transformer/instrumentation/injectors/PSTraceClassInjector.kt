/*
 * Takes every class whose internal name lies under com/telsavex/transformer/module/, nested
 * packages included, and wraps it in a PSTraceClassVisitor. The configured filter is not
 * consulted.
 */
package com.telsavex.transformer.instrumentation.injectors

import com.telsavex.shadow.org.objectweb.asm.ClassReader
import com.telsavex.shadow.org.objectweb.asm.ClassVisitor
import com.telsavex.transformer.instrumentation.Context
import com.telsavex.transformer.instrumentation.visitors.PSTraceClassVisitor

/**
 * The runtime module's classes: redirects and configured constants.
 */
class PSTraceClassInjector(private val context: Context) : ClassInjector {
    override fun accepts(reader: ClassReader): Boolean = reader.className.startsWith("com/telsavex/transformer/module/")

    override fun wrap(next: ClassVisitor): ClassVisitor = PSTraceClassVisitor(next, context)
}
