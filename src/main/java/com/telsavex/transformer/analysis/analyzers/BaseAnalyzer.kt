package com.telsavex.transformer.analysis.analyzers

import com.telsavex.transformer.instrumentation.Method

/**
 * What is known of classes by internal name: their members and their hierarchy.
 */
abstract class BaseAnalyzer {
    class Field(val name: String, val type: String)

    class ClassAttributes(
        val name: String,
        val superName: String?,
        val interfaces: List<String>,
        val isInterface: Boolean,
        val methods: List<Method>,
        val fields: List<Field>,
    )

    abstract fun getClassAttributes(name: String): ClassAttributes?

    /**
     * The super classes of name, nearest first, as far up as they are known.
     */
    fun getSuperClassesRecursively(name: String): List<String> =
        generateSequence(getClassAttributes(name)?.superName) { getClassAttributes(it)?.superName }.toList()

    /**
     * Every interface that name or one of its super classes implements, with their super interfaces.
     */
    fun getFullClassInterfacesRecursively(name: String): List<String> {
        val result = linkedSetOf<String>()
        val pending = ArrayDeque(listOf(name) + getSuperClassesRecursively(name))
        while (pending.isNotEmpty()) {
            getClassAttributes(pending.removeFirst())?.interfaces?.forEach {
                if (result.add(it)) pending.add(it)
            }
        }
        return result.toList()
    }
}
