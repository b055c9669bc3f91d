/*
 * Rewrites the bytecode of each method passed through it, one call, type and field instruction at
 * a time. Calls and type references to the placeholder Trace, FrameCounter and UserSession classes
 * in the transformer module package are redirected to android.os.Trace and the androidutil
 * classes. GETSTATIC reads of the fields named by the constants below are replaced with values
 * from the InstrumentationConfig held by the context. The class visitor only wraps each method
 * visitor; all rewriting happens in the nested AdviceAdapter subclass as instructions stream
 * through it in order.
 */
@file:JvmName("PSTraceClassVisitorKt")

package com.telsavex.transformer.instrumentation.visitors

import com.telsavex.shadow.org.objectweb.asm.ClassVisitor
import com.telsavex.shadow.org.objectweb.asm.MethodVisitor
import com.telsavex.shadow.org.objectweb.asm.Opcodes
import com.telsavex.shadow.org.objectweb.asm.commons.AdviceAdapter
import com.telsavex.transformer.instrumentation.Context
import com.telsavex.transformer.instrumentation.InstrumentationConfig

/**
 * Field names matched by visitFieldInsn; only the simple name is compared, so a static field with
 * one of these names in any owner class is substituted.
 */
const val VERSION = "VERSION"
const val SAVING_ENABLED_FIELD_NAME = "SAVING_ENABLED"
const val SAVING_CLASSES_ENABLED_FIELD_NAME = "SAVING_CLASSES_ENABLED"
const val SAVING_SLICES_ENABLED_NAME = "SAVING_SLICES_ENABLED"
const val FRAME_COUNTER_ENABLED_NAME = "FRAME_COUNTER_ENABLED"
const val FRAME_SAMPLE_RATE_NAME = "FRAME_SAMPLE_RATE"
const val FRAME_SAMPLE_FLUSH_RATE_NAME = "FRAME_SAMPLE_FLUSH_RATE"
const val FRAME_SAMPLE_PRE_COMPRESS_ENABLED_NAME = "FRAME_SAMPLE_PRE_COMPRESS_ENABLED"
const val FRAME_SAMPLE_SCALING_NAME = "FRAME_SAMPLE_SCALING"
const val FRAME_RENDERING_DELAY_SAMPLING_THRESHOLD_NAME = "FRAME_RENDERING_DELAY_SAMPLING_THRESHOLD"
const val FRAME_CAPTURING_OFF_MAIN_NAME = "FRAME_CAPTURING_OFF_MAIN"
const val BUILD_ID = "BUILD_ID"
const val TRACE_FORMAT = "TRACE_FORMAT"
const val APP_BUILD_DATA = "APP_BUILD_DATA"
const val USER_SESSION_REMOTE_LOGGING_ENABLED_NAME = "USER_SESSION_REMOTE_LOGGING_ENABLED"

/**
 * Every method, constructors and static initializers included, is routed through
 * PSTraceMethodVisitor before reaching the next visitor in the chain.
 */
class PSTraceClassVisitor(
    classVisitor: ClassVisitor,
    context: Context,
) : ClassVisitor(Opcodes.ASM9, classVisitor) {
    /**
     * Read once from the context at construction and shared by every method visitor this class
     * creates.
     */
    private val config: InstrumentationConfig = context.config

    override fun visitMethod(
        access: Int,
        methodName: String,
        methodDesc: String,
        signature: String?,
        exceptions: Array<String>?,
    ): MethodVisitor {
        // The downstream visitor is fetched first so rewritten instructions flow on to it; the
        // method header itself is forwarded untouched.
        val visitor = super.visitMethod(access, methodName, methodDesc, signature, exceptions)
        return PSTraceMethodVisitor(Opcodes.ASM9, visitor, access, methodName, methodDesc, config)
    }

    private class PSTraceMethodVisitor(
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
            // Static calls keep their name and descriptor, so each static method used on the
            // placeholder Trace must exist with the same signature on android.os.Trace.
            if (opcode == Opcodes.INVOKESTATIC &&
                owner == "com/telsavex/transformer/module/Trace"
            ) {
                super.visitMethodInsn(
                    opcode,
                    "android/os/Trace",
                    name,
                    descriptor,
                    isInterface,
                )
            } else if (opcode == Opcodes.INVOKESPECIAL &&
                owner == "com/telsavex/transformer/module/FrameCounter"
            ) {
                // INVOKESPECIAL covers constructor calls. The placeholder UserSession type inside
                // the descriptor is renamed too, so a constructor descriptor such as
                // (Lcom/telsavex/transformer/module/UserSession;)V points at the androidutil
                // FrameCounter constructor that takes the androidutil UserSession.
                super.visitMethodInsn(
                    opcode,
                    "com/telsavex/androidutil/framecounter/FrameCounter",
                    name,
                    descriptor.replace(
                        "com/telsavex/transformer/module/UserSession",
                        "com/telsavex/androidutil/usersession/UserSession",
                    ),
                    isInterface,
                )
            } else if ((
                    opcode == Opcodes.INVOKESPECIAL ||
                        opcode == Opcodes.INVOKEVIRTUAL
                ) &&
                owner == "com/telsavex/transformer/module/UserSession"
            ) {
                super.visitMethodInsn(
                    opcode,
                    "com/telsavex/androidutil/usersession/UserSession",
                    name,
                    descriptor,
                    isInterface,
                )
            } else {
                // Any call not matched above, whatever its owner or opcode, is forwarded
                // unchanged.
                super.visitMethodInsn(
                    opcode,
                    owner,
                    name,
                    descriptor,
                    isInterface,
                )
            }
        }

        /**
         * This applies to NEW, CHECKCAST, INSTANCEOF and ANEWARRAY alike. Renaming NEW here keeps
         * the allocated type in step with the retargeted constructor call in visitMethodInsn,
         * because the verifier requires both to name the same class.
         */
        override fun visitTypeInsn(
            opcode: Int,
            type: String?,
        ) {
            if (type == "com/telsavex/transformer/module/FrameCounter") {
                super.visitTypeInsn(opcode, "com/telsavex/androidutil/framecounter/FrameCounter")
            } else if (type == "com/telsavex/transformer/module/UserSession") {
                super.visitTypeInsn(opcode, "com/telsavex/androidutil/usersession/UserSession")
            } else {
                super.visitTypeInsn(opcode, type)
            }
        }

        // Replaces static reads of known configuration fields with the configured values
        override fun visitFieldInsn(
            opcode: Int,
            owner: String?,
            name: String?,
            descriptor: String?,
        ) {
            // Only GETSTATIC is intercepted; PUTSTATIC and instance field access pass through.
            when (opcode) {
                Opcodes.GETSTATIC -> {
                    when (name) {
                        BUILD_ID -> {
                            val buildId = config.locationMapSettings?.buildId
                            // When no location map settings or no build id is configured, the
                            // original static read is kept, so the field's own value is used at
                            // runtime.
                            if (buildId != null) {
                                pushString(buildId)
                            } else {
                                super.visitFieldInsn(opcode, owner, name, descriptor)
                            }
                        }

                        VERSION -> {
                            pushString(config.version)
                        }

                        SAVING_ENABLED_FIELD_NAME -> {
                            // With savingEnabled true, GETSTATIC Owner.SAVING_ENABLED:Z becomes
                            // ICONST_1. The replacement pushes one value just as the field read
                            // did, so the operand stack stays balanced.
                            pushBoolean(config.savingEnabled)
                        }

                        SAVING_SLICES_ENABLED_NAME -> {
                            pushBoolean(config.savingSlicesEnabled)
                        }

                        FRAME_COUNTER_ENABLED_NAME -> {
                            pushBoolean(config.frameCounterEnabled)
                        }

                        FRAME_SAMPLE_RATE_NAME -> {
                            pushNumber(config.frameSampleRate)
                        }

                        FRAME_SAMPLE_FLUSH_RATE_NAME -> {
                            pushNumber(config.frameSampleFlushRate)
                        }

                        FRAME_SAMPLE_PRE_COMPRESS_ENABLED_NAME -> {
                            pushBoolean(config.frameSamplePreCompressEnabled)
                        }

                        FRAME_SAMPLE_SCALING_NAME -> {
                            pushNumber(config.frameSampleScaling)
                        }

                        FRAME_RENDERING_DELAY_SAMPLING_THRESHOLD_NAME -> {
                            pushNumber(config.frameRenderingDelaySamplingThreshold)
                        }

                        FRAME_CAPTURING_OFF_MAIN_NAME -> {
                            pushBoolean(config.frameCapturingOffMainEnabled)
                        }

                        TRACE_FORMAT -> {
                            val traceFormat =
                                config.locationMapSettings
                                    ?.traceFormat()
                            // traceFormat() runs only when settings exist; a null result falls
                            // back to the original field read, as for BUILD_ID.
                            if (traceFormat != null) {
                                pushString(traceFormat)
                            } else {
                                super.visitFieldInsn(opcode, owner, name, descriptor)
                            }
                        }
                        SAVING_CLASSES_ENABLED_FIELD_NAME -> {
                            pushBoolean(config.savingClassesEnabled)
                        }
                        APP_BUILD_DATA -> {
                            pushString(config.gitData)
                        }

                        USER_SESSION_REMOTE_LOGGING_ENABLED_NAME -> {
                            pushBoolean(config.userSessionRemoteLoggingEnabled)
                        }

                        else -> {
                            super.visitFieldInsn(opcode, owner, name, descriptor)
                        }
                    }
                }
                else -> {
                    super.visitFieldInsn(opcode, owner, name, descriptor)
                }
            }
        }

        /**
         * JVM booleans are ints on the operand stack, so true and false are pushed as the
         * constants 1 and 0.
         */
        private fun pushBoolean(enabled: Boolean) {
            if (enabled) {
                visitInsn(Opcodes.ICONST_1)
            } else {
                visitInsn(Opcodes.ICONST_0)
            }
        }

        private fun pushNumber(value: Number) {
            visitLdcInsn(value)
        }

        private fun pushString(value: String) {
            visitLdcInsn(value)
        }
    }
}
