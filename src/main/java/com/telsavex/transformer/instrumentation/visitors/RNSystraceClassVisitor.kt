/*
 * Stubs out methods named beginSection and endSection in any class this visitor is applied to, so
 * calls to them do nothing; every other method is copied unchanged.
 */
package com.telsavex.transformer.instrumentation.visitors

import com.telsavex.shadow.org.objectweb.asm.ClassVisitor
import com.telsavex.shadow.org.objectweb.asm.MethodVisitor
import com.telsavex.shadow.org.objectweb.asm.Opcodes
import com.telsavex.shadow.org.objectweb.asm.commons.AdviceAdapter

class RNSystraceClassVisitor(classVisitor: ClassVisitor) : ClassVisitor(Opcodes.ASM9, classVisitor) {
    override fun visitMethod(
        access: Int,
        methodName: String,
        methodDesc: String,
        signature: String?,
        exceptions: Array<String?>?,
    ): MethodVisitor {
        val mv = super.visitMethod(access, methodName, methodDesc, signature, exceptions)

        //Only beginSection and endSection get an immediate return at their start
        return when (methodName) {
            "beginSection", "endSection" -> RNSystraceMethodVisitor(Opcodes.ASM9, mv, access, methodName, methodDesc)
            else -> mv
        }
    }

    private class RNSystraceMethodVisitor(
        api: Int,
        mv: MethodVisitor,
        access: Int,
        methodName: String,
        methodDesc: String,
    ) : AdviceAdapter(api, mv, access, methodName, methodDesc) {
        override fun visitCode() {
            // A void RETURN as the first instruction leaves the original body unreachable. It is
            // valid only for methods declared void.
            visitInsn(Opcodes.RETURN)
        }
    }
}
