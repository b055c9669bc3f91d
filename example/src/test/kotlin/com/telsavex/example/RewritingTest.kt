/*
 * Checks rewrites that ClassTransform applies beyond tracing. Static fields of module classes get
 * constants from telsavex.yml, and module Trace calls move to android.os.Trace. Systrace sections
 * return at once, userflow Trace calls are redirected, and classes matched by ignoreClassesList
 * are copied unchanged. Most checks read javap output of the rewritten class; the Systrace case
 * runs it.
 */
package com.telsavex.example

import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class RewritingTest {
    @Test
    fun `module classes get the configured constants and the Android classes`() {
        // pluginVersion, storage.savingEnabled and frameCounter.sampleRate are expected below as
        // the values of VERSION, SAVING_ENABLED and FRAME_SAMPLE_RATE.
        val project = project(
            """
            pluginVersion: "9.9"
            storage:
              savingEnabled: true
            frameCounter:
              enabled: true
              sampleRate: 7
            """.trimIndent()
        )
        // The classes sit in com.telsavex.transformer.module even though their sources are under
        // m/.
        val classes = javac(
            "m/Trace.java" to "package com.telsavex.transformer.module; class Trace { static void beginSection(String s) { } }",
            "m/Module.java" to """
                package com.telsavex.transformer.module;
                public class Module {
                    static String VERSION = "0"; static boolean SAVING_ENABLED; static int FRAME_SAMPLE_RATE; static String APP_BUILD_DATA = "";
                    public static String info() { Trace.beginSection("m"); return VERSION + SAVING_ENABLED + FRAME_SAMPLE_RATE + APP_BUILD_DATA; }
                }
            """.trimIndent(),
            "m/Named.java" to "package com.telsavex.transformer.module; class Named extends Thread { static String VERSION; Named() { super(VERSION); } }"
        )
        val out = transformClasses(project, classes)
        // Named reads VERSION as the argument to super(), before the object is initialised, so the
        // constant must be loaded at that point.
        assertTrue(javap(output(out, "com/telsavex/transformer/module/Named")).contains("String 9.9"), "VERSION read before super()")
        val code = javap(output(out, "com/telsavex/transformer/module/Module"))
        // Only the bytecode after info() is searched, so the checks below apply to that method's
        // body.
        val info = code.substringAfter("info()")
        assertTrue(info.contains("String 9.9"), "VERSION")
        // true appears as iconst_1 for SAVING_ENABLED.
        assertTrue(info.contains("iconst_1"), "SAVING_ENABLED")
        assertTrue(info.contains("int 7"), "FRAME_SAMPLE_RATE")
        // APP_BUILD_DATA becomes a string starting with BRANCH=; only that prefix is checked.
        assertTrue(info.contains("String BRANCH="), "APP_BUILD_DATA")
        assertTrue(info.contains("Method android/os/Trace.beginSection"))
        // All four fields are replaced by constants, so info no longer contains any getstatic.
        assertTrue(!info.contains("getstatic"), "no field is read")
    }

    @Test
    fun `React Native systrace sections return at once`() {
        // Both section methods throw if their bodies run, so run finishing shows that they return
        // at once.
        val classes = javac(
            "com/facebook/systrace/Systrace.java" to """
                package com.facebook.systrace;
                public class Systrace {
                    public static void beginSection(long tag, String name) { throw new IllegalStateException(); }
                    public static void endSection(long tag) { throw new IllegalStateException(); }
                    public static void run() { beginSection(1, "a"); endSection(1); }
                }
            """.trimIndent()
        )
        // runTraced loads the rewritten Systrace together with the module PSTrace, and only the
        // end events are kept.
        val events = runTraced(transformClasses(project(), classes), "com.facebook.systrace.Systrace", "run")
        // No exception: both sections returned before their bodies, and run's trace ended.
        assertEquals(listOf("end com/facebook/systrace/Systrace.run"), events.filter { it.startsWith("end ") })
    }

    @Test
    fun `userflow Trace calls go to android os Trace`() {
        val classes = javac(
            "com/telsavex/userflow/Trace.java" to "package com.telsavex.userflow; public class Trace { public static void traceBegin(String s) { } public static void traceEnd() { } }",
            "a/Flow.java" to "package a; public class Flow { void f() { com.telsavex.userflow.Trace.traceBegin(\"x\"); com.telsavex.userflow.Trace.traceEnd(); } }"
        )
        // Flow, the caller, is checked rather than Trace itself: its calls now name
        // android.os.Trace with the same method names and descriptors.
        val code = javap(output(transformClasses(project(), classes), "a/Flow"))
        assertTrue(code.contains("Method android/os/Trace.traceBegin:(Ljava/lang/String;)V"))
        assertTrue(code.contains("Method android/os/Trace.traceEnd:()V"))
        assertTrue(!code.contains("userflow"))
    }

    @Test
    fun `an ignored class is copied byte for byte`() {
        val classes = javac("a/Ignored.java" to "package a; public class Ignored { void f() { } }", "a/Kept.java" to "package a; public class Kept { void f() { } }")
        // a/Ign.* matches a/Ignored and not a/Kept.
        val out = transformClasses(project("ignoreClassesList: [\"a/Ign.*\"]"), classes)
        // The output is compared byte for byte with the compiled input, not just checked for the
        // absence of PSTrace.
        assertArrayEquals(classFile(classes, "a/Ignored").readBytes(), output(out, "a/Ignored").readBytes())
        assertTrue(javap(output(out, "a/Kept")).contains("PSTrace"))
    }
}
