/*
 * Stand-in of the Android runtime module's PSTrace, for running rewritten classes on a plain JVM:
 * it records what the rewritten bytecode calls in EVENTS and does nothing else.
 */
package com.telsavex.transformer.module;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

public class PSTrace {
    public static final List<String> EVENTS = Collections.synchronizedList(new ArrayList<>());

    private final String name;

    public PSTrace(String className, String methodName, int objectId, int parentId) {
        this(className + "." + methodName, parentId);
    }

    public PSTrace(String className, String methodName, int locationId, int objectId, int parentId) {
        this(className + "." + methodName + "@" + locationId, parentId);
    }

    public PSTrace(int locationId, int objectId, int parentId) {
        this("@" + locationId, parentId);
    }

    private PSTrace(String name, int parentId) {
        this.name = name;
        EVENTS.add("begin " + name + " id=" + System.identityHashCode(this) + " parent=" + parentId);
    }

    public void end() { EVENTS.add("end " + name); }

    public void setParent(boolean parent) { }

    public void logArg(Object value) { EVENTS.add("arg " + value); }
    public void logArg(int value) { EVENTS.add("arg " + value); }
    public void logArg(long value) { EVENTS.add("arg " + value); }
    public void logArg(float value) { EVENTS.add("arg " + value); }
    public void logArg(double value) { EVENTS.add("arg " + value); }
    public void logArg(boolean value) { EVENTS.add("arg " + value); }

    /** The special logger the tests configure. */
    public void logValue(Object receiver, String value) { EVENTS.add("special " + value); }

    public static Runnable coverRunnable(Runnable runnable) { EVENTS.add("cover runnable"); return runnable; }

    public static <T> Callable<T> coverCallable(Callable<T> callable) { EVENTS.add("cover callable"); return callable; }

    public static void initTaskImpl(Object task) { }
}
