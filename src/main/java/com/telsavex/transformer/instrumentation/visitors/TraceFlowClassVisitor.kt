/*
 * Redirects the static traceBegin and traceEnd calls on com.telsavex.userflow.Trace to
 * android.os.Trace and lets every other instruction pass through. The class visitor wraps each
 * method, constructors included, in UserFlowMethodVisitor. Only visitMethodInsn is overridden, so
 * nothing else about the method changes.
 */
package com.telsavex.transformer.instrumentation.visitors

import com.telsavex.shadow.org.objectweb.asm.ClassVisitor
import com.telsavex.shadow.org.objectweb.asm.MethodVisitor
import com.telsavex.shadow.org.objectweb.asm.Opcodes
import com.telsavex.shadow.org.objectweb.asm.commons.AdviceAdapter
import com.telsavex.transformer.instrumentation.Context
import com.telsavex.transformer.instrumentation.InstrumentationConfig

class TraceFlowClassVisitor(
    classVisitor: ClassVisitor,
    context: Context,
) : ClassVisitor(Opcodes.ASM9, classVisitor) {
    private val config: InstrumentationConfig = context.config

    override fun visitMethod(
        access: Int,
        methodName: String,
        methodDesc: String,
        signature: String?,
        exceptions: Array<String?>?,
    ): MethodVisitor {
        val visitor = super.visitMethod(access, methodName, methodDesc, signature, exceptions)
        return UserFlowMethodVisitor(Opcodes.ASM9, visitor, access, methodName, methodDesc, config)
    }

    private class UserFlowMethodVisitor(
        api: Int,
        methodVisitor: MethodVisitor,
        access: Int,
        methodName: String,
        methodDesc: String,
        private val config: InstrumentationConfig,
    ) : AdviceAdapter(api, methodVisitor, access, methodName, methodDesc) {
        override fun visitMethodInsn(
            opcode: Int,
            owner: String,
            name: String,
            descriptor: String,
            isInterface: Boolean,
        ) {
            // All three conditions must hold. Other methods on the same Trace class, and
            // non-static calls to these names, keep their original owner.
            if (opcode == Opcodes.INVOKESTATIC &&
                owner == "com/telsavex/userflow/Trace" &&
                ("traceBegin" == name || "traceEnd" == name)
            ) {
                // Name and descriptor are reused as is, so android.os.Trace must declare
                // traceBegin and traceEnd with the same signatures the userflow Trace uses.
                super.visitMethodInsn(
                    opcode,
                    "android/os/Trace",
                    name,
                    descriptor,
                    isInterface,
                )
            } else {
                super.visitMethodInsn(
                    opcode,
                    owner,
                    name,
                    descriptor,
                    isInterface,
                )
            }
        }
    }
}
