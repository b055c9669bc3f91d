/*
 * Builds a map from internal class name to that class's super class, interfaces, interface flag,
 * and declared methods and fields, read from class bytes with method code skipped. analyzeJar
 * sends every class entry of a jar through analyze, and the BaseAnalyzer queries walk the
 * hierarchy through getClassAttributes. The map is concurrent, so classes can be added from
 * several threads while others read it.
 */
package com.telsavex.transformer.analysis.analyzers

import com.telsavex.shadow.org.objectweb.asm.ClassReader
import com.telsavex.shadow.org.objectweb.asm.ClassVisitor
import com.telsavex.shadow.org.objectweb.asm.FieldVisitor
import com.telsavex.shadow.org.objectweb.asm.MethodVisitor
import com.telsavex.shadow.org.objectweb.asm.Opcodes
import com.telsavex.transformer.instrumentation.Method
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.jar.JarFile

/**
 * The classes of the platform jar and of the app together, read from their bytes.
 */
class AnalyzerChain : BaseAnalyzer() {
    /**
     * Keyed by internal name, so a class analyzed twice replaces its earlier entry.
     */
    private val classes = ConcurrentHashMap<String, ClassAttributes>()

    override fun getClassAttributes(name: String): ClassAttributes? = classes[name]

    fun analyze(bytes: ByteArray) {
        val reader = ClassReader(bytes)
        val methods = mutableListOf<Method>()
        val fields = mutableListOf<Field>()
        // Only declarations are needed, so code, debug info and frames are skipped and method
        // bodies are never visited.
        reader.accept(object : ClassVisitor(Opcodes.ASM9) {
            override fun visitField(access: Int, name: String, descriptor: String, signature: String?, value: Any?): FieldVisitor? {
                fields += Field(name, descriptor)
                return null
            }

            override fun visitMethod(access: Int, name: String, descriptor: String, signature: String?, exceptions: Array<String>?): MethodVisitor? {
                methods += Method(reader.className, name, descriptor)
                return null
            }
        }, ClassReader.SKIP_CODE or ClassReader.SKIP_DEBUG or ClassReader.SKIP_FRAMES)
        // The entry is stored only after accept returns, so its member lists are complete once it
        // becomes visible.
        classes[reader.className] = ClassAttributes(
            reader.className, reader.superName, reader.interfaces.toList(),
            reader.access and Opcodes.ACC_INTERFACE != 0, methods, fields
        )
    }

    /**
     * Reads every class of a jar, such as the platform's android.jar.
     */
    fun analyzeJar(jar: File) {
        JarFile(jar).use { file ->
            file.entries().asSequence().filter { it.name.endsWith(".class") }.forEach {
                analyze(file.getInputStream(it).readBytes())
            }
        }
    }
}
