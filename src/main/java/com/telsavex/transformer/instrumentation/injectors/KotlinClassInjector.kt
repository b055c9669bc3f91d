/*
 * Picks classes carrying the kotlin/Metadata annotation that also pass the configured filter, and
 * wraps them in a KotlinClassVisitor. isKotlin decides this in a separate, declarations-only pass
 * over the reader.
 */
package com.telsavex.transformer.instrumentation.injectors

import com.telsavex.shadow.org.objectweb.asm.AnnotationVisitor
import com.telsavex.shadow.org.objectweb.asm.ClassReader
import com.telsavex.shadow.org.objectweb.asm.ClassVisitor
import com.telsavex.shadow.org.objectweb.asm.Opcodes
import com.telsavex.transformer.instrumentation.Context
import com.telsavex.transformer.instrumentation.visitors.KotlinClassVisitor

/**
 * Traces the Kotlin classes (those carrying kotlin/Metadata) that the configured filter accepts.
 */
class KotlinClassInjector(private val context: Context) : ClassInjector {
    override fun accepts(reader: ClassReader): Boolean = isKotlin(reader) && context.config.filter.accept(reader.className)

    override fun wrap(next: ClassVisitor): ClassVisitor = KotlinClassVisitor(next, context)
}

fun isKotlin(reader: ClassReader): Boolean {
    var kotlin = false
    // Code, debug info and frames are skipped, so only declarations and class-level annotations
    // are visited.
    reader.accept(object : ClassVisitor(Opcodes.ASM9) {
        override fun visitAnnotation(descriptor: String, visible: Boolean): AnnotationVisitor? {
            // Any one matching annotation sets the flag, and later annotations never clear it.
            kotlin = kotlin || descriptor == "Lkotlin/Metadata;"
            return null
        }
    }, ClassReader.SKIP_CODE or ClassReader.SKIP_DEBUG or ClassReader.SKIP_FRAMES)
    return kotlin
}
