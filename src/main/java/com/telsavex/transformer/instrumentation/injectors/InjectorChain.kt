package com.telsavex.transformer.instrumentation.injectors

import com.telsavex.shadow.org.objectweb.asm.ClassReader
import com.telsavex.shadow.org.objectweb.asm.ClassVisitor
import com.telsavex.shadow.org.objectweb.asm.ClassWriter
import com.telsavex.shadow.org.objectweb.asm.Opcodes
import com.telsavex.transformer.instrumentation.Context
import java.net.URLClassLoader

/**
 * One rewriting of a class: whether it takes the class, and the visitor it puts in front of next.
 */
interface ClassInjector {
    fun accepts(reader: ClassReader): Boolean

    fun wrap(next: ClassVisitor): ClassVisitor
}

/**
 * Runs a class through every injector that takes it, in the order they were added.
 */
class InjectorChain(private val context: Context) {
    private val injectors = mutableListOf<ClassInjector>()

    private val runtimeClasses by lazy { URLClassLoader(context.config.runtimeClassPath.toTypedArray(), null) }

    fun add(injector: ClassInjector) {
        injectors += injector
    }

    fun instrument(bytes: ByteArray): ByteArray {
        val reader = ClassReader(bytes)
        val taking = injectors.filter { it.accepts(reader) }
        if (taking.isEmpty()) return bytes
        val writer = AnalyzerClassWriter()
        reader.accept(taking.foldRight(writer as ClassVisitor) { injector, next -> injector.wrap(next) }, ClassReader.SKIP_FRAMES)
        return writer.toByteArray()
    }

    /**
     * Computes frames from the analyzer and the runtime class path, never loading the app's
     * classes into the plugin.
     */
    private inner class AnalyzerClassWriter : ClassWriter(COMPUTE_FRAMES) {
        override fun getCommonSuperClass(type1: String, type2: String): String {
            if (isInterface(type1) || isInterface(type2)) return "java/lang/Object"
            val supers2 = superClasses(type2)
            return superClasses(type1).firstOrNull { it in supers2 } ?: "java/lang/Object"
        }

        private fun superClasses(type: String) = generateSequence(type) { superName(it) }.toList()

        private fun superName(type: String): String? =
            context.analyzer.getClassAttributes(type)?.superName ?: readRuntime(type)?.superName

        private fun isInterface(type: String): Boolean =
            context.analyzer.getClassAttributes(type)?.isInterface
                ?: readRuntime(type)?.let { it.access and Opcodes.ACC_INTERFACE != 0 } ?: false

        private fun readRuntime(type: String): ClassReader? =
            runtimeClasses.getResourceAsStream("$type.class")?.use { ClassReader(it) }
    }
}
