package com.telsavex.transformer.instrumentation

import com.telsavex.transformer.analysis.analyzers.BaseAnalyzer

/**
 * True when a call of owner::name desc is a call of method: same name and descriptor, and owner is
 * the method's class or one of its subclasses.
 */
fun acceptSubclass(method: Method, owner: String, name: String, desc: String, analyzer: BaseAnalyzer): Boolean =
    method.methodName == name && method.methodDesc == desc &&
        (owner == method.className || method.className in analyzer.getSuperClassesRecursively(owner))

/**
 * As acceptSubclass, where the method's class is an interface that owner implements.
 */
fun acceptPlatform(method: Method, owner: String, name: String, desc: String, analyzer: BaseAnalyzer): Boolean =
    method.methodName == name && method.methodDesc == desc &&
        method.className in analyzer.getFullClassInterfacesRecursively(owner)
