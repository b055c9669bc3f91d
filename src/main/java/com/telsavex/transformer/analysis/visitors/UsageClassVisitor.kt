/*
 * Walks one class and records in the UsageIndex, under the class name taken in visit, what the
 * class depends on. That means its super class and interfaces, every method it calls, the owners
 * of fields it reads or writes, and the types of its type instructions. The index drops
 * self-references. The companion pairs four Handler posting methods with PSTrace statics that take
 * the handler as an extra first argument.
 */
package com.telsavex.transformer.analysis.visitors

import com.telsavex.shadow.org.objectweb.asm.ClassVisitor
import com.telsavex.shadow.org.objectweb.asm.MethodVisitor
import com.telsavex.shadow.org.objectweb.asm.Opcodes
import com.telsavex.shadow.org.objectweb.asm.Type
import com.telsavex.transformer.analysis.usages.UsageIndex
import com.telsavex.transformer.instrumentation.Method

/**
 * Records into the UsageIndex the classes and methods that the visited class uses.
 */
class UsageClassVisitor(private val usageIndex: UsageIndex) : ClassVisitor(Opcodes.ASM9) {
    /**
     * Example: Handler post (Ljava/lang/Runnable;)Z maps to PSTrace post
     * (Landroid/os/Handler;Ljava/lang/Runnable;)Z, because the handler type is inserted right
     * after the opening parenthesis.
     */
    companion object {
        private const val HANDLER = "android/os/Handler"
        private const val PS_TRACE = "com/telsavex/transformer/module/PSTrace"

        /**
         * android.os.Handler calls and the static runtime-module calls that replace them, taking
         * the handler first.
         */
        val HANDLER_REPLACE: List<Pair<Method, Method>> = listOf(
            "post" to "(Ljava/lang/Runnable;)Z",
            "postDelayed" to "(Ljava/lang/Runnable;J)Z",
            "postAtTime" to "(Ljava/lang/Runnable;J)Z",
            "postAtFrontOfQueue" to "(Ljava/lang/Runnable;)Z",
        ).map { (name, desc) ->
            Method(HANDLER, name, desc) to Method(PS_TRACE, name, desc.replace("(", "(L$HANDLER;"))
        }
    }

    /**
     * Set in visit, which ASM calls before any method, so the method visitors below always see it.
     */
    private lateinit var className: String

    override fun visit(version: Int, access: Int, name: String, signature: String?, superName: String?, interfaces: Array<String>?) {
        className = name
        (listOfNotNull(superName) + interfaces.orEmpty()).forEach { usageIndex.addClassUsage(name, it) }
    }

    override fun visitMethod(access: Int, name: String, descriptor: String, signature: String?, exceptions: Array<String>?): MethodVisitor =
        object : MethodVisitor(Opcodes.ASM9) {
            override fun visitMethodInsn(opcode: Int, owner: String, name: String, descriptor: String, isInterface: Boolean) {
                usageIndex.addMethodUsage(className, Method(owner, name, descriptor))
            }

            override fun visitFieldInsn(opcode: Int, owner: String, name: String, descriptor: String) {
                usageIndex.addClassUsage(className, owner)
            }

            override fun visitTypeInsn(opcode: Int, type: String) {
                // An array type such as [[La/B; is recorded by its element type a/B, not by the
                // array descriptor.
                usageIndex.addClassUsage(className, Type.getObjectType(type).let { if (it.sort == Type.ARRAY) it.elementType else it }.internalName)
            }
        }
}
