/*
 * Drives the plugin outside a real Gradle build. Host.project builds a ProjectBuilder project on a
 * directory and seeds local.properties with a generated SDK tree, so com.android.application can
 * be applied with compileSdkVersion 33 before com.telsavex.transformer. Host.transform looks up a
 * registered transform by name, and Host.applies asks it about a variant. Host.run hands the
 * transform a TransformInvocation whose one input comes from input and whose output locations come
 * from IntermediateFolderUtils under a single folder. main chains these for ClassTransform and
 * then ResourceTransform over the same inputs, and prints every file each one wrote. The other
 * Host methods read the AppExtension that project registers, so project must come first.
 */
package com.telsavex.example

import com.android.build.api.transform.Context
import com.android.build.api.transform.DirectoryInput
import com.android.build.api.transform.Format
import com.android.build.api.transform.JarInput
import com.android.build.api.transform.QualifiedContent
import com.android.build.api.transform.Status
import com.android.build.api.transform.Transform
import com.android.build.api.transform.TransformInput
import com.android.build.api.transform.TransformInvocation
import com.android.build.api.transform.TransformOutputProvider
import com.android.build.gradle.AppExtension
import com.android.build.gradle.internal.pipeline.IntermediateFolderUtils
import com.android.build.gradle.internal.pipeline.TransformInvocationBuilder
import com.android.build.gradle.internal.pipeline.VariantInfoImpl
import com.google.common.collect.ImmutableList
import org.gradle.api.Project
import org.gradle.testfixtures.ProjectBuilder
import java.io.File
import java.util.Properties
import kotlin.system.exitProcess

/**
 * The host's part of an Android build, and no more: a ProjectBuilder project with
 * com.android.application and the plugin applied, whose registered transforms are handed a real
 * AGP TransformInvocation over the class folders and jars given.
 */
object Host {
    /**
     * The project in dir; its telsavex.yml and its local.properties are read as the plugin applies.
     * A local.properties without sdk.dir gets the SDK stand-in's and settings, keeping its keys.
     */
    fun project(dir: File, settings: Map<String, String> = emptyMap()): Project {
        // The folder may be new, so it is created first; otherwise local.properties could not be
        // written into it.
        dir.mkdirs()
        val local = File(dir, "local.properties")
        // Any existing text is kept and appended after the generated keys, so a second call on the
        // same folder finds sdk.dir and leaves the file alone.
        val kept = if (local.exists()) local.readText() else ""
        // Only a file that lacks sdk.dir is rewritten. A settings entry named sdk.dir replaces the
        // generated path. For any other key found in both settings and the old text,
        // Properties.load keeps the later value, which is the old one; for example, settings a=1
        // over an old a=2 reads back as 2.
        if (!Properties().apply { load(kept.reader()) }.containsKey("sdk.dir")) local.writeText(
            (mapOf("sdk.dir" to sdk(File(dir, "sdk")).invariantSeparatorsPath) + settings).map { "${it.key}=${it.value}\n" }.joinToString("") + kept
        )
        val project = ProjectBuilder.builder().withProjectDir(dir).build()
        // The Android plugin is applied before com.telsavex.transformer, so the AppExtension whose
        // transforms list transform() reads already exists when that plugin is applied.
        project.plugins.apply("com.android.application")
        // The level 33 matches the platforms;android-33 package that sdk() writes.
        android(project).compileSdkVersion(33)
        project.plugins.apply("com.telsavex.transformer")
        return project
    }

    /**
     * A stand-in of the Android SDK, just enough for AGP to give a boot class path: platform 33
     * with ANDROID_JAR_PATH's android.jar, and build tools 30.0.3 of empty files.
     */
    private fun sdk(dir: File): File {
        // These namespace declarations are shared by every package.xml; the ns3 and ns5 prefixes
        // are used by the type-details written below.
        val repository = "xmlns:ns2=\"http://schemas.android.com/repository/android/common/01\" " +
            "xmlns:ns3=\"http://schemas.android.com/repository/android/generic/01\" " +
            "xmlns:ns5=\"http://schemas.android.com/sdk/android/repo/repository2/01\" " +
            "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
        // Each package gets a folder named from its path with ';' turned into '/', so
        // build-tools;30.0.3 becomes build-tools/30.0.3. That folder holds a package.xml naming
        // the same path.
        fun pkg(path: String, details: String, revision: String, name: String) = File(dir, path.replace(';', '/')).apply {
            mkdirs()
            File(this, "package.xml").writeText(
                "<ns2:repository $repository><localPackage path=\"$path\" obsolete=\"false\">$details" +
                    "<revision>$revision</revision><display-name>$name</display-name></localPackage></ns2:repository>"
            )
        }
        // android.jar is copied from ANDROID_JAR_PATH. If that variable is unset, File(null)
        // throws and no project can be built; overwrite lets a reused sdk folder be refreshed.
        pkg("platforms;android-33", "<type-details xsi:type=\"ns5:platformDetailsType\"><api-level>33</api-level>" +
            "<layoutlib api=\"15\"/></type-details>", "<major>1</major>", "Android SDK Platform 33").let { platform ->
            File(System.getenv("ANDROID_JAR_PATH")).copyTo(File(platform, "android.jar"), overwrite = true)
            File(platform, "build.prop").writeText("ro.build.version.sdk=33\n")
        }
        // Every tool and jar of the build tools is created as an empty file, and the renderscript
        // and lib folders are created empty.
        pkg("build-tools;30.0.3", "<type-details xsi:type=\"ns3:genericDetailsType\"/>",
            "<major>30</major><minor>0</minor><micro>3</micro>", "Android SDK Build-Tools 30.0.3").let { tools ->
            listOf("renderscript/include", "renderscript/clang-include", "renderscript/lib/bc", "lib").forEach { File(tools, it).mkdirs() }
            listOf("aapt", "aapt2", "aidl", "llvm-rs-cc", "dexdump", "bcc_compat", "zipalign", "split-select", "lld",
                "lib/d8.jar", "lib/dx.jar", "core-lambda-stubs.jar").forEach { File(tools, it).createNewFile() }
        }
        return dir
    }

    /**
     * getByType throws when com.android.application was not applied, so only projects from
     * project() work here.
     */
    fun android(project: Project): AppExtension = project.extensions.getByType(AppExtension::class.java)

    /**
     * first throws NoSuchElementException when no registered transform has that name; if several
     * share a name, the earliest registered wins.
     */
    fun transform(project: Project, name: String): Transform = android(project).transforms.first { it.name == name }

    /**
     * Passes variant as both of VariantInfoImpl's names, with an empty flavor list, and returns
     * the transform's own verdict.
     */
    fun applies(transform: Transform, variant: String): Boolean =
        transform.applyToVariant(VariantInfoImpl(false, variant, variant, ImmutableList.of(), true))

    /**
     * Runs transform for variant over inputs (folders and jars), writing under output, which is
     * returned.
     */
    fun run(project: Project, transform: Transform, variant: String, inputs: List<File>, output: File): File {
        // Content locations are handed out under output, keyed by the transform's input types and
        // scopes. The tests read them back as output/0 for the first folder and output/1.jar for
        // the following jar, numbered in the order the transform asks for them.
        val folders = IntermediateFolderUtils(output, transform.inputTypes, transform.scopes, false)
        // A single TransformInput carries every folder and jar, and every input reports no change.
        val invocation: TransformInvocation = TransformInvocationBuilder(context(project, variant))
            .addInputs(listOf(input(transform, inputs)))
            .addOutputProvider(object : TransformOutputProvider {
                // deleteAll removes the whole output folder; .let { } turns the Boolean from
                // deleteRecursively into the Unit the interface expects.
                override fun deleteAll() = output.deleteRecursively().let { }
                override fun getContentLocation(
                    name: String, types: MutableSet<QualifiedContent.ContentType>,
                    scopes: MutableSet<in QualifiedContent.Scope>, format: Format
                ): File = folders.getContentLocation(name, types, scopes, format)
            })
            .build()
        // Runs synchronously, and any exception from the transform propagates to the caller; main
        // catches it through runCatching.
        transform.transform(invocation)
        return output
    }

    /**
     * getLogging and getWorkerExecutor return null, and temporary files go under the project's
     * build/tmp.
     */
    private fun context(project: Project, variant: String) = object : Context {
        override fun getLogging() = null
        override fun getTemporaryDir() = File(project.buildDir, "tmp")
        override fun getPath() = project.path
        override fun getProjectName() = project.name
        override fun getVariantName() = variant
        override fun getWorkerExecutor() = null
    }

    private fun input(transform: Transform, files: List<File>): TransformInput {
        // Both kinds of input share this base. Content types are whatever the transform asks for,
        // so every input matches the transform's type filter, and the scope is always PROJECT.
        abstract class Content(private val file: File) : QualifiedContent {
            override fun getName() = file.name
            override fun getFile() = file
            override fun getContentTypes() = transform.inputTypes
            override fun getScopes() = mutableSetOf(QualifiedContent.Scope.PROJECT)
        }
        // Files are split by isDirectory alone, so anything that is not an existing folder,
        // including a missing path, is treated as a jar.
        val (folders, jars) = files.partition { it.isDirectory }
        return object : TransformInput {
            /**
             * The inputs are mapped anew on each call, so every call returns new objects, and each
             * jar reports NOTCHANGED.
             */
            override fun getJarInputs(): Collection<JarInput> = jars.map {
                object : Content(it), JarInput { override fun getStatus() = Status.NOTCHANGED }
            }

            /**
             * Each folder reports an empty map of changed files.
             */
            override fun getDirectoryInputs(): Collection<DirectoryInput> = folders.map {
                object : Content(it), DirectoryInput { override fun getChangedFiles() = emptyMap<File, Status>() }
            }
        }
    }
}

/**
 * Usage: <project dir> <variant> <class folder or jar>...
 */
fun main(args: Array<String>) {
    // Gradle's services keep threads alive, so the example ends the JVM itself.
    val status = runCatching {
        // absoluteFile resolves relative arguments against the working directory. Missing
        // arguments throw here and end with status 1.
        val project = Host.project(File(args[0]).absoluteFile)
        val variant = args[1]
        val inputs = args.drop(2).map { File(it).absoluteFile }
        // Both transforms run in turn over the same inputs, and each writes to its own folder.
        for (name in listOf("ClassTransform", "ResourceTransform")) {
            val transform = Host.transform(project, name)
            if (!Host.applies(transform, variant)) {
                println("$name does not apply to $variant")
                continue
            }
            // For example, ClassTransform on variant debug writes under
            // build/transforms/ClassTransform/debug.
            val output = Host.run(project, transform, variant, inputs, File(project.buildDir, "transforms/$name/$variant"))
            println("$name output:")
            output.walkTopDown().filter { it.isFile }.forEach { println("  $it") }
        }
    }.onFailure { it.printStackTrace() }.fold({ 0 }, { 1 })
    exitProcess(status)
}
