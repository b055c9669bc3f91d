/*
 * Instruments a method body through ASM so that it runs inside a trace object of the runtime class
 * PSTrace, held in a local slot. Subclasses set the slot indices, push the constructor arguments
 * (collectTraceArgs helps), then call traceStart. traceStart builds the trace, stores its identity
 * hash and the trace itself, and can log arguments. onMethodExit, visitLabel and a catch-all
 * handler added in visitMaxs each emit the matching end call. Lambda creation sites hand the
 * current hash to the lambda through a synthetic field that addParentTraceIdField reads. Matched
 * calls can be replaced, or have their arguments and result copied into locals and passed to
 * logger methods.
 */
package com.telsavex.transformer.instrumentation.visitors

import com.telsavex.shadow.org.objectweb.asm.Handle
import com.telsavex.shadow.org.objectweb.asm.Label
import com.telsavex.shadow.org.objectweb.asm.MethodVisitor
import com.telsavex.shadow.org.objectweb.asm.Opcodes
import com.telsavex.shadow.org.objectweb.asm.Type
import com.telsavex.shadow.org.objectweb.asm.commons.AdviceAdapter
import com.telsavex.transformer.analysis.analyzers.BaseAnalyzer
import com.telsavex.transformer.analysis.visitors.UsageClassVisitor
import com.telsavex.transformer.instrumentation.Context
import com.telsavex.transformer.instrumentation.InstrumentationConfig
import com.telsavex.transformer.instrumentation.Method
import com.telsavex.transformer.instrumentation.TransformException
import com.telsavex.transformer.instrumentation.acceptPlatform
import com.telsavex.transformer.instrumentation.acceptSubclass
import com.telsavex.transformer.instrumentation.location.LocationMap
import com.telsavex.transformer.instrumentation.location.LocationMapSettings
import com.telsavex.transformer.instrumentation.logging.buildlog.Logger
import com.telsavex.transformer.instrumentation.logging.changelog.ChangeEvent
import com.telsavex.transformer.instrumentation.logging.changelog.ChangeLog
import com.telsavex.transformer.instrumentation.logging.special.ArgsLogger
import com.telsavex.transformer.instrumentation.logging.special.SpecialLogger

/**
 * Base adapter for one method; traceVarIndex, objectIdVarIndex, isParent and methodEntered are
 * shared between the hooks below and the subclass that drives them.
 */
abstract class MethodVisitorBase(
    val cv: ClassVisitorBase,
    mv: MethodVisitor,
    access: Int,
    val methodName: String,
    val className: String,
    methodDesc: String,
    context: Context
) : AdviceAdapter(
    Opcodes.ASM9,
    mv,
    access,
    methodName,
    methodDesc
) {
    companion object {
        /**
         * Splits the parameter section of a descriptor into single types. For example,
         * "(ILjava/lang/String;J[I)V" gives ["I", "Ljava/lang/String;", "J", "[I"].
         */
        fun getParamTypes(methodDesc: String): List<String> {
            // The search starts at index 1 to skip '(' and stops before the last ')', so only the
            // parameter list is scanned.
            val rightParIndex = methodDesc.lastIndexOf(')')
            val desc = methodDesc.subSequence(1, rightParIndex)
            val result: MutableList<String> = mutableListOf()
            var isObjectType = false
            val sb = StringBuilder()

            for (ch in desc) {
                when {
                    // Inside a class name every character is buffered until ';' closes it.
                    isObjectType -> {
                        when (ch) {
                            ';' -> {
                                isObjectType = false
                                result.add("${sb};")
                                sb.clear()
                            }
                            else -> {
                                sb.append(ch)
                            }
                        }
                    }
                    else -> {
                        when (ch) {
                            'L' -> {
                                // Any '[' already in the buffer stays in front, so
                                // "[Ljava/lang/String;" comes out whole.
                                isObjectType = true
                                sb.append(ch)
                            }
                            // An array prefix stays with the element type that follows it.
                            '[' -> {
                                sb.append(ch)
                            }
                            else -> {
                                // A primitive closes the current type together with a pending
                                // array prefix, e.g. "[" then 'I' gives "[I".
                                result.add("${sb}$ch")
                                sb.clear()
                            }
                        }
                    }
                }
            }

            return result
        }

        /**
         * Returns the text after the last ')', e.g. "(I)Ljava/lang/String;" gives
         * "Ljava/lang/String;".
         */
        fun getResultType(methodDesc: String): String {
            val rightParIndex = methodDesc.lastIndexOf(')')
            return methodDesc.subSequence(rightParIndex + 1, methodDesc.length).toString()
        }

        /**
         * Splits at the first '(' so "logX(I)V" gives ("logX", "(I)V"); input without '(' makes
         * substring throw.
         */
        fun parseMethod(location: String): Pair<String, String> {
            val methodDescIdx = location.indexOf('(')
            val methodName = location.substring(0, methodDescIdx)
            val methodDesc = location.substring(methodDescIdx)

            return methodName to methodDesc
        }
    }

    protected val config: InstrumentationConfig = context.config
    protected val analyzer: BaseAnalyzer = context.analyzer
    protected val logger: Logger = context.logger
    /**
     * Slot of the trace object; while it is -1, onFinally emits nothing.
     */
    protected var traceVarIndex = -1
    /**
     * Slot of the trace's identity hash; while it is -1, lambda sites get no parent id.
     */
    protected var objectIdVarIndex = -1
    /**
     * Set once a lambda parent id has been written, so that onFinally marks the trace with
     * setParent(true) before ending it.
     */
    protected var isParent = false

    //	Labels
    private val startFinally = Label()

    /**
     * Latest line seen by visitLineNumber, -1 before the first one; used to derive the location
     * id.
     */
    private var lineNumber: Int = -1

    /**
     * Holds the ACC_STATIC bit (8) or 0, not a Boolean, so callers test it with > 0 or == 0.
     */
    val isMethodStatic = access and Opcodes.ACC_STATIC
    /**
     * Holds "android/os/Handler" only while a NEW of that type is the latest type instruction.
     */
    val newVars: MutableSet<String> = mutableSetOf()

    protected val changeEvent = ChangeEvent(className, methodName, this::class.java.simpleName)
    protected var methodEntered = false
    private var methodExited = false
    /**
     * Labels seen before onMethodEnter; one of them reached again after entry ends the trace
     * early.
     */
    private var visitedLabels: MutableSet<Label?> = mutableSetOf()

    /**
     * AdviceAdapter calls this at the start of the body, after the super constructor call in
     * constructors.
     */
    override fun onMethodEnter() {
        mv.visitLabel(startFinally)
        methodEntered = true
    }

    /**
     * Appends a handler after the body that catches every throwable (null type) from startFinally
     * on, ends the trace, and rethrows the exception still on the stack.
     */
    private fun createFinally() {
        val endFinally = Label()

        mv.visitLabel(endFinally)
        mv.visitTryCatchBlock(startFinally, endFinally, endFinally, null)
        onFinally()
        mv.visitInsn(Opcodes.ATHROW)
    }

    override fun visitLabel(label: Label?) {
        if (!methodEntered) {
            visitedLabels.add(label)
        }

        // The end call is emitted at most once here; methodExited then also keeps visitMaxs from
        // adding the catch-all handler.
        if (methodEntered && !methodExited && visitedLabels.contains(label)) {
            methodExited = true
            onFinally()
        }

        super.visitLabel(label)
    }

    override fun visitMaxs(maxStack: Int, maxLocals: Int) {
        // The catch-all handler is added only when the body was entered, no early end was emitted,
        // and no label came before entry.
        if (methodEntered && !methodExited && visitedLabels.isEmpty()) {
            createFinally()
        }

        super.visitMaxs(maxStack, maxLocals)
    }

    private fun onFinally() {
        if (traceVarIndex != -1) {
            mv.visitVarInsn(Opcodes.ALOAD, traceVarIndex)

            // DUP keeps one trace reference for setParent(Z), with ICONST_1 as true, and one for
            // end().
            if (isParent) {
                mv.visitInsn(Opcodes.DUP)
                mv.visitInsn(Opcodes.ICONST_1)
                mv.visitMethodInsn(
                    Opcodes.INVOKEVIRTUAL,
                    "com/telsavex/transformer/module/PSTrace",
                    "setParent",
                    "(Z)V",
                    false
                )
            }
            mv.visitMethodInsn(
                Opcodes.INVOKEVIRTUAL,
                "com/telsavex/transformer/module/PSTrace",
                "end",
                "()V",
                false
            )
        }
    }

    override fun onMethodExit(opcode: Int) {
        // Runs before every return or athrow, so a method with several exits logs its change event
        // once per exit.
        ChangeLog.log(changeEvent)

        // An ATHROW exit is left to the catch-all handler from createFinally, so end is not
        // emitted twice on that path.
        if (opcode != Opcodes.ATHROW) {
            onFinally()
        }
    }

    /**
     * For example the lambda "lambda$run$0" gives the field "$parentTraceId$lambda$run$0".
     */
    private fun getParentTraceIdFieldName(lambda: String) = "\$parentTraceId\$$lambda"

    abstract fun isLambda(methodName: String): Boolean

    private fun isStatic(handle: Handle): Boolean {
        return handle.tag == Opcodes.H_INVOKESTATIC
    }

    override fun visitInvokeDynamicInsn(
        name: String?,
        descriptor: String?,
        bootstrapMethodHandle: Handle?,
        vararg bootstrapMethodArguments: Any?
    ) {
        // Only LambdaMetafactory sites are changed; every other invokedynamic passes through
        // untouched.
        if (bootstrapMethodHandle == null || bootstrapMethodHandle.owner != "java/lang/invoke/LambdaMetafactory") {
            super.visitInvokeDynamicInsn(name, descriptor, bootstrapMethodHandle, *bootstrapMethodArguments)
        } else {
            // For LambdaMetafactory the second bootstrap argument is the handle of the method that
            // implements the lambda.
            val handle = bootstrapMethodArguments[1] as Handle
            if (!cv.methodFilter.accept(handle.name, handle.desc)) {
                super.visitInvokeDynamicInsn(name, descriptor, bootstrapMethodHandle, *bootstrapMethodArguments)
                return
            }

            // Before the lambda object is created, the current trace hash is written to a field
            // named after the lambda method; that method reads it back through
            // addParentTraceIdField.
            if (isLambda(handle.name) && !handle.isInterface && objectIdVarIndex != -1) {
                val parentTraceIdFieldName = getParentTraceIdFieldName(handle.name)

                // Instance lambda methods get an instance field set on `this`; static ones get a
                // static field on the class.
                if (!isStatic(handle)) {
                    mv.visitVarInsn(Opcodes.ALOAD, 0)
                    mv.visitVarInsn(Opcodes.ILOAD, objectIdVarIndex)
                    putField(Type.getType("L$className;"), parentTraceIdFieldName, Type.INT_TYPE)
                } else {
                    mv.visitVarInsn(Opcodes.ILOAD, objectIdVarIndex)
                    putStatic(Type.getType("L$className;"), parentTraceIdFieldName, Type.INT_TYPE)
                }

                isParent = true
            }

            super.visitInvokeDynamicInsn(name, descriptor, bootstrapMethodHandle, *bootstrapMethodArguments)

            // The functional object just created is still on the stack, so the static cover call
            // takes it and leaves a wrapped Runnable in its place.
            if (name == "run" && descriptor?.endsWith(")Ljava/lang/Runnable;") == true) {
                this.visitMethodInsn(
                    Opcodes.INVOKESTATIC,
                    "com/telsavex/transformer/module/PSTrace",
                    "coverRunnable",
                    "(Ljava/lang/Runnable;)Ljava/lang/Runnable;",
                    false
                )
            } else if (name == "call" && descriptor?.endsWith(")Ljava/util/concurrent/Callable;") == true) {
                this.visitMethodInsn(
                    Opcodes.INVOKESTATIC,
                    "com/telsavex/transformer/module/PSTrace",
                    "coverCallable",
                    "(Ljava/util/concurrent/Callable;)Ljava/util/concurrent/Callable;",
                    false
                )
            }
        }
    }

    private fun splitMethodWithDesc(method: Method): Pair<String, String> {
        // Analyzer descriptors may use dots, so they are turned into JVM internal names with
        // slashes.
        return method.methodName to method.methodDesc.replace('.', '/')
    }

    private fun getMethodWithDesc(type: String, method: String): Pair<String, String> {
        // The type itself is searched first, then its superclasses, then its interfaces; the first
        // match wins.
        val allClasses = listOf(type) + analyzer.getSuperClassesRecursively(type) + analyzer.getFullClassInterfacesRecursively(type)
        val allMethods = allClasses.flatMap {
            analyzer.getClassAttributes(it)?.methods.orEmpty()
        }
        // Matching is by prefix, so the part "getName()" finds "getName()Ljava/lang/String;".
        val methodDesc = allMethods.find { (it.methodName + it.methodDesc).startsWith(method) }?.let(::splitMethodWithDesc)
        return methodDesc
            ?: throw NoSuchMethodException("$method not found in $type")
    }

    private fun getFieldWithType(type: String, field: String): Pair<String, String> {
        // Only fields declared on this exact type are searched, not those of its superclasses.
        val fieldWithType = analyzer.getClassAttributes(type)?.fields?.find { it.name == field }
        return fieldWithType?.let {
            it.name to it.type
        } ?: throw NoSuchFieldException("$field not found in $type")
    }

    /**
     * For example "()Lcom/x/Y;" gives "com/x/Y" and "()I" gives "I".
     */
    private fun getReturnType(methodWithDesc: String): String {
        val type = methodWithDesc.substring(methodWithDesc.indexOf(")") + 1)
        return if (type.endsWith(";")) {
            type.substring(1, type.length - 1).replace('.', '/')
        } else {
            type
        }
    }

    /**
     * For example "Lcom/x/Y;" gives "com/x/Y"; primitive and array descriptors are returned
     * unchanged.
     */
    private fun descToType(desc: String): String {
        return if (desc.startsWith('L')) {
            desc.substring(1, desc.length - 1)
        } else {
            desc
        }
    }

    /**
     * Walks a dotted path from the value on the stack; each part is a call or a field read on the
     * current value. For type "com/x/User" and "profile.getName()", it emits GETFIELD profile,
     * then an interface or virtual call to getName. It returns the final internal name or
     * primitive descriptor.
     */
    private fun compileExpansion(type: String, expansion: String, ifNull: Label): String {
        val parts = expansion.split(".")
        var nextType = type
        try {
            for (part in parts) {
                if (part.contains("(")) {
                    val isInterface = analyzer.getClassAttributes(nextType)?.isInterface
                        ?: throw TransformException("Not enough information about class $nextType")
                    val (method, desc) = getMethodWithDesc(nextType, part)
                    this.visitMethodInsn(
                        if (isInterface) Opcodes.INVOKEINTERFACE else Opcodes.INVOKEVIRTUAL,
                        nextType,
                        method,
                        desc,
                        isInterface
                    )
                    nextType = getReturnType(desc)
                } else {
                    val (field, desc) = getFieldWithType(nextType, part)
                    this.visitFieldInsn(Opcodes.GETFIELD, nextType, field, desc)
                    nextType = descToType(desc)
                }
                // After a reference result, DUP and IFNULL leave one copy on the stack when
                // jumping, and traceStart's ifNull block pops it.
                if (nextType.contains("/")) {
                    visitInsn(Opcodes.DUP)
                    visitJumpInsn(Opcodes.IFNULL, ifNull)
                }

            }
        } catch (ex: NoSuchMethodException) {
            // Instructions from earlier parts stay; the current value is popped and replaced by a
            // message string, so the result is logged as a String.
            this.visitInsn(Opcodes.POP)
            this.visitLdcInsn("Expansion: method not found.")
            nextType = "java/lang/String"
        } catch (ex: NoSuchFieldException) {
            this.visitInsn(Opcodes.POP)
            this.visitLdcInsn("Expansion: field not found.")
            nextType = "java/lang/String"
        }
        return nextType
    }

    override fun visitLineNumber(line: Int, start: Label?) {
        super.visitLineNumber(line, start)

        lineNumber = line
    }

    /**
     * Legacy settings push class and method names; mixed mode pushes the names and the location
     * id; other settings push the id only; no settings push the names. The int is loaded from the
     * parameter slot, not from the field of the same name.
     */
    fun collectTraceArgs(modifiedClassName: String, locationMapSettings: LocationMapSettings?, objectIdVarIndex: Int) {
        if (locationMapSettings != null) {
            val locationId = LocationMap.nextLocationId(className, methodName, methodDesc, lineNumber)

            if (locationMapSettings.useMixedMode || locationMapSettings.legacy) {
                this.visitLdcInsn(modifiedClassName)
                this.visitLdcInsn(methodName)
            }

            if (!locationMapSettings.legacy) {
                this.visitLdcInsn(locationId)
            }
        } else {
            this.visitLdcInsn(modifiedClassName)
            this.visitLdcInsn(methodName)
        }

        mv.visitVarInsn(Opcodes.ILOAD, objectIdVarIndex)
    }

    protected fun traceStart(argsLogger: ArgsLogger?) {
        val locationMapSettings = config.locationMapSettings

        // Each constructor descriptor takes one more int than collectTraceArgs pushes for the same
        // settings.
        if (locationMapSettings == null || locationMapSettings.legacy) {
            this.visitMethodInsn(
                Opcodes.INVOKESPECIAL,
                "com/telsavex/transformer/module/PSTrace",
                "<init>",
                "(Ljava/lang/String;Ljava/lang/String;II)V",
                false
            )
        } else {
            if (locationMapSettings.useMixedMode) {
                this.visitMethodInsn(
                    Opcodes.INVOKESPECIAL,
                    "com/telsavex/transformer/module/PSTrace",
                    "<init>",
                    "(Ljava/lang/String;Ljava/lang/String;III)V",
                    false
                )
            } else {
                this.visitMethodInsn(
                    Opcodes.INVOKESPECIAL,
                    "com/telsavex/transformer/module/PSTrace",
                    "<init>",
                    "(III)V",
                    false
                )
            }
        }

        val types = getParamTypes(methodDesc)
        if (argsLogger != null) {
            logger.quiet("PSLogs: >>> Arg logger for: $className::$methodName$methodDesc")
            // One DUP per logged argument; each copy is later the receiver of one logArg call.
            types.forEachIndexed { actualIndex, _ ->
                if (argsLogger.expansionMap.isEmpty() || argsLogger.expansionMap.containsKey(actualIndex)) {
                    this.visitInsn(Opcodes.DUP)
                }
            }
            // The extra copy is consumed by identityHashCode, while ASTORE takes the original,
            // e.g. two logged args give four references: hash, store, then two for logArg.
            this.visitInsn(Opcodes.DUP)
        } else {
            this.visitInsn(Opcodes.DUP)
        }
        invokeStatic(
            Type.getType(System::class.java),
            com.telsavex.shadow.org.objectweb.asm.commons.Method("identityHashCode", "(Ljava/lang/Object;)I")
        )

        mv.visitVarInsn(Opcodes.ISTORE, objectIdVarIndex)

        // Store the trace instance
        mv.visitVarInsn(Opcodes.ASTORE, traceVarIndex)

        //Log args
        if (argsLogger != null) {
            // Slot 0 holds `this` in instance methods, so parameters start at 1 there.
            val base = if (isMethodStatic > 0) 0 else 1
            // Counts local slots, not parameters; in a static "(JI)V" the long takes slots 0 and 1
            // and the int sits in slot 2.
            var index = 0
            types.forEachIndexed { actualIndex, type ->
                val (opcode, offset) = when (type) {
                    "I" -> Opcodes.ILOAD to 1
                    "F" -> Opcodes.FLOAD to 1
                    "D" -> Opcodes.DLOAD to 2
                    "J" -> Opcodes.LLOAD to 2
                    "Z" -> Opcodes.ILOAD to 1
                    "B" -> Opcodes.ILOAD to 1
                    "S" -> Opcodes.ILOAD to 1
                    "C" -> Opcodes.ILOAD to 1
                    else -> Opcodes.ALOAD to 1
                }

                val logIt = argsLogger.expansionMap.isEmpty() || argsLogger.expansionMap.containsKey(actualIndex)

                if (logIt) {
                    this.visitVarInsn(opcode, index + base)
                }

                // Only class types, detected by '/', can be expanded; primitive parameters never
                // are.
                val expansion =
                    if (type.contains("/")) argsLogger.expansionMap[actualIndex] else null

                val ifNull = Label()
                val ifNotNull = Label()

                var newType =
                    expansion?.let { compileExpansion(descToType(type), it, ifNull) } ?: type
                // A primitive expansion result is boxed, so that it merges with the "null" string
                // of a null step and is logged through the Object overload.
                if (expansion != null && !newType.contains("/")) {
                    valueOf(Type.getType(newType))
                    newType = "java/lang/Object"
                }

                // Both paths meet at ifNotNull with one value on the stack; the null path swaps
                // the leftover null for the string "null".
                this.visitJumpInsn(Opcodes.GOTO, ifNotNull)
                this.visitLabel(ifNull)

                this.visitInsn(Opcodes.POP)
                this.visitLdcInsn("null")
                this.visitLabel(ifNotNull)

                if (logIt) {
                    // A reference or array result uses the Object overload. A primitive result
                    // picks the overload by its descriptor, for example "(I)V".
                    if (newType.contains("/") || newType.startsWith("[")) {
                        this.visitMethodInsn(
                            Opcodes.INVOKEVIRTUAL,
                            "com/telsavex/transformer/module/PSTrace",
                            "logArg",
                            "(Ljava/lang/Object;)V",
                            false
                        )
                    } else {
                        this.visitMethodInsn(
                            Opcodes.INVOKEVIRTUAL,
                            "com/telsavex/transformer/module/PSTrace",
                            "logArg",
                            "($newType)V",
                            false
                        )
                    }
                }
                // Advances by the slot width even for skipped arguments, so later slots stay
                // correct.
                index += offset
            }
        }
    }

    override fun visitTypeInsn(opcode: Int, type: String?) {
        super.visitTypeInsn(opcode, type)
        // Every type instruction resets the set, so it never holds a value from an earlier NEW.
        newVars.clear()
        if (opcode == Opcodes.NEW && type == "android/os/Handler") {
            newVars.add("android/os/Handler")
        }
    }

    protected fun visitMethodInsnReplaceIfNeeded(opcode: Int, owner: String, name: String, descriptor: String, isInterface: Boolean) {
        // The first replacement entry whose method matches the call, as a subclass or a platform
        // method, is used.
        val handleReplaceValue = UsageClassVisitor.HANDLER_REPLACE.find {
            acceptSubclass(it.first, owner, name, descriptor, analyzer) ||
                acceptPlatform(it.first, owner, name, descriptor, analyzer)
        }
        when {
            handleReplaceValue != null -> {
                logger.quiet("PSLogs: replace: $owner::$name$descriptor inside $className::$methodName$methodDesc")
                // Don't call base method, but the new one
                super.visitMethodInsn(Opcodes.INVOKESTATIC, handleReplaceValue.second.className, handleReplaceValue.second.methodName, handleReplaceValue.second.methodDesc, false)
            }
            else -> {
                super.visitMethodInsn(opcode, owner, name, descriptor, isInterface)

                // After the constructor returns, the new object is still on the stack; DUP gives
                // one copy to initTaskImpl.
                if (owner == "kotlinx/coroutines/scheduling/TaskImpl" && name == "<init>") {
                    this.visitInsn(Opcodes.DUP)
                    this.visitMethodInsn(
                        Opcodes.INVOKESTATIC,
                        "com/telsavex/transformer/module/PSTrace",
                        "initTaskImpl",
                        "(Ljava/lang/Object;)V",
                        false
                    )
                    logger.debug("kotlinx/coroutines/scheduling/TaskImpl::$name$descriptor is visited")
                }

                newVars.clear()
            }
        }
    }

    /**
     * Declares a public int field named for this method and pushes its value, reading the id
     * stored by visitInvokeDynamicInsn at the creation site.
     */
    protected fun addParentTraceIdField() {
        val parentTraceIdFieldName = getParentTraceIdFieldName(methodName)

        if (isMethodStatic == 0) {
            cv.visitField(Opcodes.ACC_PUBLIC, parentTraceIdFieldName, "I", null, null)
            this.visitVarInsn(Opcodes.ALOAD, 0)
            getField(Type.getType("L$className;"), parentTraceIdFieldName, Type.INT_TYPE)
        } else {
            cv.visitField(Opcodes.ACC_PUBLIC + Opcodes.ACC_STATIC, parentTraceIdFieldName, "I", null, null)
            getStatic(Type.getType("L$className;"), parentTraceIdFieldName, Type.INT_TYPE)
        }
    }

    protected fun storeHandlerParams(
        owner: String,
        name: String,
        descriptor: String,
        analyzer: BaseAnalyzer
    ): Pair<List<Int>?, SpecialLogger?> {
        // Returns (null, null) when no special logger matches the call.
        val hand = config.specialLoggers.find {
            acceptSubclass(it.method, owner, name, descriptor, analyzer) ||
                acceptPlatform(it.method, owner, name, descriptor, analyzer)
        }
            ?: return null to null

        // A non-static logger needs the trace, which does not exist before onMethodEnter.
        if (!methodEntered && !hand.static) {
            logger.info("`storeHandlerParams` before `onMethodEnter`: $className$methodName$methodDesc")
            return null to null
        }

        val res = mutableListOf<Int>()
        // order: descriptor -> right to left, different behavior for object methods
        // 1) Store parameters starting from all parameters (get type of parameters through `descriptor`)
        val types = getParamTypes(descriptor)
        // Arguments are popped last first, e.g. for "(ILjava/lang/String;)V" the String is stored
        // before the int.
        val variables = types.reversed().map {
            val id = newLocal(Type.getType(it))
            storeLocal(id)
            id
        }

        // 2) If needed save self as variable and assign (save for instances)
        if (hand.logObj) {
            // Load `this` as first parameter to the logger method
            val id = newLocal(Type.getType("L$owner;"))
            // With all arguments popped, the receiver is on top; it is stored and reloaded, so the
            // stack keeps it.
            storeLocal(id)
            loadLocal(id)

            res.add(0, id)
        }
        // Restores declaration order so that positions index parameters as written, e.g. [1] picks
        // the String above.
        val vars = variables.reversed()
        // 3) Load specified parameters to `res` from created variables
        hand.positions?.forEach {
            res.add(vars[it])
        }
        // 4) Load back parameters to the stack as they just were
        vars.forEach(this::loadLocal)

        return res to hand
    }

    protected fun logHandlerParams(localVar: Pair<List<Int>?, SpecialLogger?>, name: String) {
        val (localVarIds, hand) = localVar
        // Nothing is emitted when storeHandlerParams found no logger or no local ids.
        if (localVarIds == null || hand == null || localVarIds.isEmpty()) {
            return
        }

        if (!methodEntered && !hand.static) {
            logger.info("`logHandlerParams` before `onMethodEnter`: $className$methodName$methodDesc")
            return
        }

        // The logger entry must give "name(desc)"; `!!` throws when it is null.
        val (logName, logDesc) = parseMethod(hand.logMethod!!)

        // Load `PSTrace` instance to the stack -> needed for non-static logger methods
        if (!hand.static) {
            loadLocal(traceVarIndex)
        }
        // Load parameters to the stack
        localVarIds.forEach {
            loadLocal(it)
        }
        // Call the logger method: virtual on the trace for non-static loggers, static otherwise
        mv.visitMethodInsn(
            if (!hand.static) Opcodes.INVOKEVIRTUAL else Opcodes.INVOKESTATIC,
            "com/telsavex/transformer/module/PSTrace",
            logName,
            logDesc,
            false
        )

        logger.quiet("PSLogs: Log call params: $className::$methodName$methodDesc | $name")
    }

    /**
     * Expects the call result on top of the stack; it is copied to a local, so the original value
     * stays for the code that follows.
     */
    protected fun logResult(localVar: Pair<List<Int>?, SpecialLogger?>, name: String) {
        val (_, hand) = localVar
        if (hand == null || !hand.logResult) {
            return
        }

        if (!methodEntered && !hand.static) {
            logger.info("`logResult` before `onMethodEnter`: $className$methodName$methodDesc")
            return
        }

        val (logName, logDesc) = parseMethod(hand.logMethod!!)

        // The result type is taken from the descriptor of the matched method
        val resType = getResultType(hand.method.methodDesc)
        val local = newLocal(Type.getType(resType))
        storeLocal(local)

        // Duplicate result -> save result -> keep original -> load back
        loadLocal(local)

        // Load `PSTrace` instance to the stack -> needed for non-static logger methods
        if (!hand.static) {
            loadLocal(traceVarIndex)
        }

        // Load the result as the logger argument
        loadLocal(local)
        mv.visitMethodInsn(
            if (!hand.static) Opcodes.INVOKEVIRTUAL else Opcodes.INVOKESTATIC,
            "com/telsavex/transformer/module/PSTrace",
            logName,
            logDesc,
            false
        )

        logger.quiet("PSLogs: Log call result: $className::$methodName$methodDesc | $name")
    }
}
