/*
 * Checks which classes ClassTransform instruments, judging a class traced when its compiled output
 * calls PSTrace.end. The usages settings narrow tracing to classes that call a given method or use
 * a given class. Classes referenced by the module PSTrace are left untraced. Argument expansions
 * resolve methods through super classes and through the platform jar.
 */
package com.telsavex.example

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File

class AnalysisTest {
    /**
     * Of these four classes, Caller calls B.foo, User only creates a B array, and Other does not
     * touch B at all.
     */
    private val classes = javac(
        "a/B.java" to "package a; public class B { public static void foo() { } }",
        "a/Caller.java" to "package a; public class Caller { void f() { B.foo(); } }",
        "a/User.java" to "package a; public class User { Object f() { return new B[0]; } }",
        "a/Other.java" to "package a; public class Other { void f() { } }"
    )

    /**
     * Output paths look like 0/a/B.class; dropping the leading folder and the .class suffix gives
     * a/B. When yaml is null the project has no telsavex.yml.
     */
    private fun tracedClasses(yaml: String?, vararg inputs: File = arrayOf(classes)): List<String> {
        val out = transformClasses(project(yaml), *inputs)
        return out.walk().filter { it.name.endsWith(".class") && javap(it).contains("PSTrace.end") }
            .map { it.relativeTo(out).invariantSeparatorsPath.substringAfter('/').removeSuffix(".class") }.sorted().toList()
    }

    @Test
    fun `usages choose the traced classes`() {
        // A method usage picks only the caller of B.foo. A class usage also picks User, whose B
        // array counts as a use of B.
        assertEquals(listOf("a/Caller"), tracedClasses("usages:\n  methods: [\"a/B::foo()V\"]\n  mixedMode: false"))
        assertEquals(listOf("a/Caller", "a/User"), tracedClasses("usages:\n  classes: [\"a/B\"]\n  mixedMode: false"))
    }

    @Test
    fun `a class the runtime PSTrace uses is never traced`() {
        // PSTrace is declared in the module package even though its source sits under p/. Its
        // reference to a.Helper keeps Helper out of the traced list, while all four classes of
        // classes stay traced.
        val module = javac(
            "p/PSTrace.java" to "package com.telsavex.transformer.module; public class PSTrace { void f() { new a.Helper(); } }",
            "a/Helper.java" to "package a; public class Helper { }"
        )
        assertEquals(listOf("a/B", "a/Caller", "a/Other", "a/User"), tracedClasses(null, classes, module))
    }

    @Test
    fun `argument expansions resolve through super classes and the platform jar`() {
        val yaml = """
            args:
              methods:
                - location: "a/T::f(La/Sub;)V"
                  expansion: ["0:getName()"]
                - location: "a/T::g(Landroid/os/Bundle;)V"
                  expansion: ["0:size()"]
        """.trimIndent()
        val sources = javac(
            "a/Base.java" to "package a; public class Base { public String getName() { return \"base\"; } }",
            "a/Sub.java" to "package a; public class Sub extends Base { }",
            "a/T.java" to "package a; public class T { void f(Sub s) { } void g(android.os.Bundle b) { } public static void run() { new T().f(new Sub()); } }"
        )
        val out = transformClasses(project(yaml), sources)
        // f is called with a Sub, and 0:getName() resolves to the getName inherited from Base, so
        // the argument is logged as "arg base".
        assertEquals(listOf("arg base"), runTraced(out, "a.T", "run").filter { it.startsWith("arg") })
        // android.os.Bundle is known only from the platform jar at ANDROID_JAR_PATH.
        assertTrue(javap(output(out, "a/T")).contains("Method android/os/Bundle.size:()I"))
    }
}
