/*
 * Passes each class through unchanged except for its methods. Every concrete, non-native method
 * other than <clinit> that the next visitor keeps is routed through a TraceMethodVisitor. visit
 * records the class name before any method visitor is created. The two subclasses differ only in
 * how isLambda recognizes lambda bodies.
 */
package com.telsavex.transformer.instrumentation.visitors

import com.telsavex.shadow.org.objectweb.asm.ClassVisitor
import com.telsavex.shadow.org.objectweb.asm.MethodVisitor
import com.telsavex.shadow.org.objectweb.asm.Opcodes
import com.telsavex.transformer.instrumentation.Context

/**
 * The class visitor of traced classes: every accepted method with code gets a TraceMethodVisitor.
 */
abstract class ClassVisitorBase(classVisitor: ClassVisitor, protected val context: Context) :
    ClassVisitor(Opcodes.ASM9, classVisitor) {

    /**
     * A fun interface, so the filter can be written as a lambda.
     */
    fun interface MethodFilter {
        fun accept(name: String, desc: String): Boolean
    }

    /** Static initializers are not traced. */
    val methodFilter = MethodFilter { name, _ -> name != "<clinit>" }

    lateinit var className: String

    /** Whether methodName is the implementation method of a lambda in this language. */
    abstract fun isLambda(methodName: String): Boolean

    override fun visit(version: Int, access: Int, name: String, signature: String?, superName: String?, interfaces: Array<String>?) {
        className = name
        super.visit(version, access, name, signature, superName, interfaces)
    }

    override fun visitMethod(access: Int, name: String, descriptor: String, signature: String?, exceptions: Array<String>?): MethodVisitor? {
        val mv = super.visitMethod(access, name, descriptor, signature, exceptions)
        // A null visitor means the next visitor dropped the method. Abstract and native methods
        // have no code to trace.
        if (mv == null || access and (Opcodes.ACC_ABSTRACT or Opcodes.ACC_NATIVE) != 0 || !methodFilter.accept(name, descriptor)) {
            return mv
        }
        return TraceMethodVisitor(this, mv, access, name, className, descriptor, context)
    }
}

class KotlinClassVisitor(classVisitor: ClassVisitor, context: Context) : ClassVisitorBase(classVisitor, context) {
    /**
     * Matches any name containing $lambda, e.g. onCreate$lambda$0.
     */
    override fun isLambda(methodName: String): Boolean = methodName.contains("\$lambda")
}

class JavaClassVisitor(classVisitor: ClassVisitor, context: Context) : ClassVisitorBase(classVisitor, context) {
    /**
     * Matches the lambda$ prefix, e.g. lambda$onCreate$0.
     */
    override fun isLambda(methodName: String): Boolean = methodName.startsWith("lambda\$")
}
