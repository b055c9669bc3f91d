/*
 * Adds tracing to one method. On entry it creates a trace local and an object-id local, computes
 * the object id and begins building a PSTrace. Each call instruction then goes through the
 * handler-replacement and logging helpers of MethodVisitorBase. Lambda detection is delegated to
 * the owning class visitor.
 */
package com.telsavex.transformer.instrumentation.visitors

import com.telsavex.shadow.org.objectweb.asm.MethodVisitor
import com.telsavex.shadow.org.objectweb.asm.Opcodes
import com.telsavex.shadow.org.objectweb.asm.Type
import com.telsavex.transformer.instrumentation.Context
import com.telsavex.transformer.instrumentation.Method

/**
 * Starts a PSTrace on method entry and routes the method's calls through the special loggers and
 * the handler replacement; MethodVisitorBase ends the trace on every exit.
 */
class TraceMethodVisitor(
    cv: ClassVisitorBase,
    mv: MethodVisitor,
    access: Int,
    methodName: String,
    className: String,
    methodDesc: String,
    context: Context
) : MethodVisitorBase(cv, mv, access, methodName, className, methodDesc, context) {

    override fun isLambda(methodName: String): Boolean = cv.isLambda(methodName)

    override fun onMethodEnter() {
        traceVarIndex = newLocal(Type.getObjectType(PS_TRACE))
        objectIdVarIndex = newLocal(Type.INT_TYPE)
        // The catch-all handler starts here, so the trace local needs a value before it.
        mv.visitInsn(Opcodes.ACONST_NULL)
        storeLocal(traceVarIndex)
        super.onMethodEnter()

        // isMethodStatic is 0 for instance methods, whose id is System.identityHashCode(this).
        // Static methods store 0 instead.
        if (isMethodStatic == 0) {
            loadThis()
            invokeStatic(Type.getType(System::class.java), IDENTITY_HASH_CODE)
        } else {
            push(0)
        }
        storeLocal(objectIdVarIndex)

        // NEW and DUP leave an uninitialized PSTrace and a copy of it on the stack.
        // collectTraceArgs and the lambda value then push further values above them.
        mv.visitTypeInsn(Opcodes.NEW, PS_TRACE)
        mv.visitInsn(Opcodes.DUP)
        collectTraceArgs(className, config.locationMapSettings, objectIdVarIndex)
        // Lambda bodies get the value from addParentTraceIdField, and other methods push 0 in the
        // same slot.
        if (isLambda(methodName)) addParentTraceIdField() else push(0)
        traceStart(config.argsLoggers.find { it.method == Method(className, methodName, methodDesc) })
    }

    override fun visitMethodInsn(opcode: Int, owner: String, name: String, descriptor: String, isInterface: Boolean) {
        // The handler parameters are captured before the call is emitted, because they are used
        // again after it.
        val params = storeHandlerParams(owner, name, descriptor, analyzer)
        visitMethodInsnReplaceIfNeeded(opcode, owner, name, descriptor, isInterface)
        logHandlerParams(params, name)
        logResult(params, name)
    }

    private companion object {
        const val PS_TRACE = "com/telsavex/transformer/module/PSTrace"
        val IDENTITY_HASH_CODE = com.telsavex.shadow.org.objectweb.asm.commons.Method("identityHashCode", "(Ljava/lang/Object;)I")
    }
}
