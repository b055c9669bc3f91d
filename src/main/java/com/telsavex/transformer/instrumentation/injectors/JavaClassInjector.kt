/*
 * Wraps in a JavaClassVisitor each class that has no kotlin/Metadata annotation and passes the
 * configured filter, leaving annotated classes to KotlinClassInjector. The Kotlin check runs
 * first, so the filter sees only Java classes.
 */
package com.telsavex.transformer.instrumentation.injectors

import com.telsavex.shadow.org.objectweb.asm.ClassReader
import com.telsavex.shadow.org.objectweb.asm.ClassVisitor
import com.telsavex.transformer.instrumentation.Context
import com.telsavex.transformer.instrumentation.visitors.JavaClassVisitor

/**
 * Traces the Java classes (those without kotlin/Metadata) that the configured filter accepts.
 */
class JavaClassInjector(private val context: Context) : ClassInjector {
    override fun accepts(reader: ClassReader): Boolean = !isKotlin(reader) && context.config.filter.accept(reader.className)

    override fun wrap(next: ClassVisitor): ClassVisitor = JavaClassVisitor(next, context)
}
