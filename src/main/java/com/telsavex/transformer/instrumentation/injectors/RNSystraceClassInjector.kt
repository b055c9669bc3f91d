/*
 * Takes only the class named exactly com/facebook/systrace/Systrace and wraps it in an
 * RNSystraceClassVisitor, which gets no Context.
 */
package com.telsavex.transformer.instrumentation.injectors

import com.telsavex.shadow.org.objectweb.asm.ClassReader
import com.telsavex.shadow.org.objectweb.asm.ClassVisitor
import com.telsavex.transformer.instrumentation.visitors.RNSystraceClassVisitor

/**
 * React Native's Systrace, whose sections are switched off.
 */
class RNSystraceClassInjector : ClassInjector {
    override fun accepts(reader: ClassReader): Boolean = reader.className == "com/facebook/systrace/Systrace"

    override fun wrap(next: ClassVisitor): ClassVisitor = RNSystraceClassVisitor(next)
}
