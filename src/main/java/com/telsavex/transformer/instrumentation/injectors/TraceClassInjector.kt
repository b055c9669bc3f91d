/*
 * Takes every class with no check and wraps it in a TraceFlowClassVisitor. Whenever this injector
 * is added, InjectorChain.instrument therefore rewrites every class.
 */
package com.telsavex.transformer.instrumentation.injectors

import com.telsavex.shadow.org.objectweb.asm.ClassReader
import com.telsavex.shadow.org.objectweb.asm.ClassVisitor
import com.telsavex.transformer.instrumentation.Context
import com.telsavex.transformer.instrumentation.visitors.TraceFlowClassVisitor

/**
 * Every class: userflow Trace calls go to android.os.Trace.
 */
class TraceClassInjector(private val context: Context) : ClassInjector {
    override fun accepts(reader: ClassReader): Boolean = true

    override fun wrap(next: ClassVisitor): ClassVisitor = TraceFlowClassVisitor(next, context)
}
