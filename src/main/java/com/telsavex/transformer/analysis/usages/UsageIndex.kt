package com.telsavex.transformer.analysis.usages

import com.telsavex.transformer.instrumentation.Method
import java.util.concurrent.ConcurrentHashMap

/**
 * Which classes call which methods and use which classes, filled by UsageClassVisitor.
 */
class UsageIndex {
    private val methodUsages = ConcurrentHashMap<Method, MutableSet<String>>()
    private val classUsages = ConcurrentHashMap<String, MutableSet<String>>()
    private val usedBy = ConcurrentHashMap<String, MutableSet<String>>()

    fun addMethodUsage(user: String, method: Method) {
        methodUsages.getOrPut(method) { ConcurrentHashMap.newKeySet() }.add(user)
        addClassUsage(user, method.className)
    }

    fun addClassUsage(user: String, used: String) {
        if (user == used) return
        classUsages.getOrPut(used) { ConcurrentHashMap.newKeySet() }.add(user)
        usedBy.getOrPut(user) { ConcurrentHashMap.newKeySet() }.add(used)
    }

    /** The classes that call method. */
    fun findUsagesOf(method: Method): Set<String> = methodUsages[method].orEmpty()

    /** The classes that use className. */
    fun findUsagesOf(className: String): Set<String> = classUsages[className].orEmpty()

    /** The classes that className uses, and those they use in turn when recursive. */
    fun findUsagesBy(className: String, recursive: Boolean): Set<String> {
        if (!recursive) return usedBy[className].orEmpty()
        val result = linkedSetOf<String>()
        val pending = ArrayDeque(listOf(className))
        while (pending.isNotEmpty()) {
            usedBy[pending.removeFirst()].orEmpty().forEach { if (result.add(it)) pending.add(it) }
        }
        result -= className
        return result
    }
}
