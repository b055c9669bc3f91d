/*
 * Runs rewritten copies of a/Work, and of a compiled Kotlin fixture, with the module PSTrace, then
 * checks the events it records. The cases cover begin and end pairs across a thrown exception,
 * lambda parent ids, logged arguments and their expansions, and a special logger. They also cover
 * Handler posts redirected to static calls, and the location map left once ResourceTransform has
 * run. The traced helper here shadows the top-level one: it compiles work afresh, applies the yaml
 * and runs one static method.
 */
package com.telsavex.example

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File
import java.nio.file.Files

class TracingTest {
    /**
     * Work's fields back the expansions below: getName returns name, args() makes next point back
     * to the same object, and size is 5.
     */
    private val work = "a/Work.java" to """
        package a;
        import java.util.concurrent.Callable;
        public class Work {
            String name = "w";
            Work next;
            int size = 5;
            public String getName() { return name; }
            public int inc(int x, long y, String s, Work w) { return x + 1; }
            public int sum(int[] xs, String[] ss, Work w) { return xs.length; }
            public String value(String v) { return v; }
            public static int boom() { throw new IllegalStateException("boom"); }
            public static void callBoom() { try { boom(); } catch (IllegalStateException e) { } }
            public static void args() { Work w = new Work(); w.next = w; w.inc(1, 2L, "s", w); w.sum(new int[] { 1 }, new String[] { "s" }, w); }
            public static void special() { new Work().value("v"); }
            public static void lambdas() throws Exception {
                Runnable r = () -> new Work().getName();
                r.run();
                Callable<Integer> c = () -> 1;
                c.call();
            }
        }
    """.trimIndent()

    private fun traced(yaml: String?, method: String, vararg inputs: File = arrayOf(javac(work))) =
        runTraced(transformClasses(project(yaml), *inputs), "a.Work", method)

    @Test
    fun `every call ends its trace once, also when it throws`() {
        val events = traced(null, "callBoom")
        // Begin events come caller first. Each event is split on spaces and field 1 is the method,
        // for example a/Work.boom.
        assertEquals(listOf("a/Work.callBoom", "a/Work.boom"), events.filter { it.startsWith("begin") }.map { it.split(" ")[1] })
        // boom throws, yet its end is recorded before callBoom's, and each method ends exactly
        // once.
        assertEquals(listOf("end a/Work.boom", "end a/Work.callBoom"), events.filter { it.startsWith("end") })
    }

    @Test
    fun `a lambda's trace carries its creator's id`() {
        val kotlinClasses = Files.createTempDirectory("kt").toFile()
        // KotlinWork is read from target/test-classes relative to the working directory, so the
        // fixture must already be compiled there.
        File("target/test-classes/fixtures/KotlinWork.class").copyTo(File(kotlinClasses, "fixtures/KotlinWork.class"))
        val out = transformClasses(project(), javac(work), kotlinClasses)
        for ((className, creator) in listOf("a.Work" to "a/Work.lambdas", "fixtures.KotlinWork" to "fixtures/KotlinWork.lambdas")) {
            val events = runTraced(out, className, "lambdas")
            // The creator's id is taken from its begin event, as the text between id= and the next
            // space.
            val id = events.first { it.startsWith("begin $creator ") }.substringAfter("id=").substringBefore(" ")
            val lambdas = events.filter { it.startsWith("begin ") && it.contains("lambda\$") }
            // Every lambda$ begin must end with parent= and that id, which ties each lambda to the
            // method that created it.
            assertTrue(lambdas.isNotEmpty() && lambdas.all { it.endsWith("parent=$id") }, events.toString())
            // "cover runnable" is checked for both classes; "cover callable" is checked for a/Work
            // only, after the loop.
            assertTrue("cover runnable" in events)
        }
        assertTrue("cover callable" in runTraced(out, "a.Work", "lambdas"))
    }

    @Test
    fun `configured arguments are logged, with expansions`() {
        val events = traced(
            """
            args:
              methods:
                - location: "a/Work::inc(IJLjava/lang/String;La/Work;)I"
                  expansion: ["0", "1", "2", "3:getName()"]
                - location: "a/Work::sum([I[Ljava/lang/String;La/Work;)I"
                  expansion: ["0", "1", "2:next.size"]
            """.trimIndent(), "args"
        )
        // Everything from @ onwards is dropped, so hash suffixes such as the one in an array's
        // toString do not matter.
        val logged = events.filter { it.startsWith("arg") }.map { it.substringBefore('@') }
        // inc logs its four arguments, the last expanded through getName() to w. sum logs its two
        // arrays by class name and its Work through next.size, which gives 5.
        assertEquals(listOf("arg 1", "arg 2", "arg s", "arg w", "arg [I", "arg [Ljava.lang.String;", "arg 5"), logged)
    }

    @Test
    fun `a special logger gets the call's argument`() {
        // position 0 picks value's argument and logMethod gives the logger's name and descriptor;
        // the logger's event is expected as "special v".
        val events = traced(
            """
            special:
              - location: "a/Work::value(Ljava/lang/String;)Ljava/lang/String;"
                position: 0
                logObj: true
                logMethod: "logValue(Ljava/lang/Object;Ljava/lang/String;)V"
            """.trimIndent(), "special"
        )
        assertTrue("special v" in events, events.toString())
    }

    @Test
    fun `Handler posts, also on a subclass, become the static PSTrace calls taking the handler first`() {
        val classes = javac(
            "a/Poster.java" to """
                package a;
                import android.os.Handler;
                public class Poster extends Handler {
                    void send(Handler handler, Poster poster, Runnable r) { handler.postDelayed(r, 1L); poster.post(r); }
                }
            """.trimIndent()
        )
        // The static PSTrace replacements take the receiver as their first parameter, even when
        // the call is made on the subclass Poster.
        val code = javap(output(transformClasses(project(), classes), "a/Poster"))
        assertTrue("PSTrace.postDelayed:(Landroid/os/Handler;Ljava/lang/Runnable;J)Z" in code, code)
        assertTrue("PSTrace.post:(Landroid/os/Handler;Ljava/lang/Runnable;)Z" in code, code)
        // No call to post may remain on Handler or on Poster.
        assertTrue(listOf("Handler.post", "Poster.post").none { it in code }, code)
    }

    @Test
    fun `in location-map mode the map lists the ids the traces carry`() {
        val map = File.createTempFile("map", ".txt")
        // The map path goes into the yaml with forward slashes.
        val project = project("locationMap:\n  path: \"${map.invariantSeparatorsPath}\"")
        val classes = javac(work)
        val events = runTraced(transformClasses(project, classes), "a.Work", "callBoom")
        // The map is read only after ResourceTransform has also run on the same project and
        // classes.
        Host.run(project, Host.transform(project, "ResourceTransform"), "debug", listOf(classes), File(project.buildDir, "res"))
        // The first line is skipped. Every other line maps the id before its first | to the rest,
        // whose first two fields are the class and the method.
        val locations = map.readLines().drop(1).associate { it.substringBefore('|') to it.substringAfter('|') }
        // In this mode, begin events carry @ followed by the id, ending at the next space.
        val ids = events.filter { it.startsWith("begin @") }.map { it.substringAfter('@').substringBefore(' ') }
        // getValue throws for an id missing from the map, so every traced id must be listed.
        assertEquals(listOf("a/Work|callBoom", "a/Work|boom"), ids.map { locations.getValue(it).split('|').take(2).joinToString("|") })
    }
}
