/*
 * Builds a bytecode instrumentation pipeline from a Configuration, then rewrites class files one
 * at a time. doInit must run first: it calls the subclass's analyzePlatform and turns filter specs
 * into include, exclude and pinned class filters. It gathers special and argument loggers, storage
 * and frame-counter settings and git data into an InstrumentationConfig, then creates one analyzer
 * step per factory and an InjectorChain. postAnalyze adds usage-derived class sets to the two
 * composable filter chains, which the instrumentation filter holds by reference.
 * processClassStream and isInstrumentableClassFile read the lateinit state that doInit assigns.
 */
package com.telsavex.transformer.util.transforms

import com.telsavex.shadow.org.apache.commons.io.IOUtils
import com.telsavex.transformer.analysis.analyzers.AnalyzerChain
import com.telsavex.transformer.analysis.storage.Storage
import com.telsavex.transformer.analysis.usages.UsageIndex
import com.telsavex.transformer.instrumentation.Context
import com.telsavex.transformer.instrumentation.InstrumentationConfig
import com.telsavex.transformer.instrumentation.Method
import com.telsavex.transformer.instrumentation.filters.ClassFilter
import com.telsavex.transformer.instrumentation.filters.ComposableClassFilterChain
import com.telsavex.transformer.instrumentation.filters.EnumerativeClassFilter
import com.telsavex.transformer.instrumentation.filters.GlobFilter
import com.telsavex.transformer.instrumentation.filters.IncludeExcludeFilter
import com.telsavex.transformer.instrumentation.filters.InverseFilter
import com.telsavex.transformer.instrumentation.injectors.InjectorChain
import com.telsavex.transformer.instrumentation.injectors.JavaClassInjector
import com.telsavex.transformer.instrumentation.injectors.KotlinClassInjector
import com.telsavex.transformer.instrumentation.injectors.PSTraceClassInjector
import com.telsavex.transformer.instrumentation.injectors.RNSystraceClassInjector
import com.telsavex.transformer.instrumentation.injectors.TraceClassInjector
import com.telsavex.transformer.instrumentation.location.LocationMapSettings
import com.telsavex.transformer.instrumentation.logging.buildlog.BuildEventLog
import com.telsavex.transformer.instrumentation.logging.buildlog.Logger
import com.telsavex.transformer.instrumentation.logging.special.ArgsLogger
import com.telsavex.transformer.instrumentation.logging.special.SpecialLogger
import com.telsavex.transformer.util.ServiceLocator
import com.telsavex.transformer.util.analysis.AnalyzerStep
import com.telsavex.transformer.util.analysis.AnalyzerStepFactory
import com.telsavex.transformer.util.config.ConfigLoader
import com.telsavex.transformer.util.config.Configuration
import com.telsavex.transformer.util.div
import com.telsavex.transformer.util.getConfigGitHubLocation
import com.telsavex.transformer.util.getConfigGitHubToken
import com.telsavex.transformer.util.loadSettings
import com.telsavex.transformer.util.filters.GlobListFilter
import com.telsavex.transformer.util.filters.SimpleFilter
import com.telsavex.transformer.util.location.GitHubLocation
import com.sksamuel.hoplite.yaml.YamlPropertySource
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.URL
import java.util.NoSuchElementException
import java.util.Properties
import java.util.concurrent.TimeUnit

abstract class TransformInitializer(
  val config: Configuration,
  val storage: Storage,
  private val analyzerStepFactories: List<AnalyzerStepFactory>,
  private val buildId: String,
  private val logger : Logger)  {

  /**
   * Assigned only in doInit; reading either field before doInit has run throws
   * UninitializedPropertyAccessException.
   */
  private lateinit var injectConfig : InstrumentationConfig
  private lateinit var injectorChain : InjectorChain

  /**
   * Holds one step per entry of analyzerStepFactories, in factory order, each built with the
   * finished InstrumentationConfig.
   */
  lateinit var analyzerSteps : List<AnalyzerStep>
  
  /**
   * Include side of the final instrumentation filter built in doInit; composableFilterReversed is
   * its exclude side.
   */
  private val composableFilter = ComposableClassFilterChain()
  private val composableFilterReversed = ComposableClassFilterChain()

  /**
   * Stays null when no BuildEventLog is registered, so each eventLog?.log call becomes a no-op.
   */
  private var eventLog : BuildEventLog? = null;

  init {
    
    // The catch treats NoSuchElementException as the sign that the service locator has no
    // BuildEventLog.
    try {
      eventLog = ServiceLocator.get(BuildEventLog::class.java)
    } catch (e: NoSuchElementException) {
      // ok, we will not be using BuildEventLog in this configuration
    }
  }

  /**
   * Collects every class that uses a configured method or class, logs one count per entry, and
   * adds the combined set to composableFilter as a single EnumerativeClassFilter.
   */
  protected fun postAnalyze(){
    
    val usageIndex = ServiceLocator.get(UsageIndex::class.java)
    val usages = LinkedHashSet<String>()
    // process methods first
    config.usages?.methods?.forEach {
      // Method entries must have the form "Class::name(desc)" that parseLocation expects.
      val m = parseLocation(it);
      val currentUsages = usageIndex.findUsagesOf(m)
      usages.addAll(currentUsages)
      // log sizes
      eventLog?.log("method_usage", mapOf(
        "method_usage_name" to m,
        "method_usage_number" to currentUsages.size
      ))
    }
    // process classes
    config.usages?.classes?.forEach {
      val currentUsages = usageIndex.findUsagesOf(it)
      usages.addAll(currentUsages)
      // log sizes
      eventLog?.log("class_usage", mapOf(
        "class_usage_name" to it,
        "class_usage_number" to currentUsages.size
      ))

    }
    // The LinkedHashSet drops classes found through more than one entry and keeps first-seen
    // order.
    composableFilter.add(EnumerativeClassFilter(usages))
    // also exclude classes used by PSTrace
    composableFilterReversed.add(EnumerativeClassFilter(usageIndex.findUsagesBy("com/telsavex/transformer/module/PSTrace", true)))
  }

  /**
   * Example: on branch main at commit abc1234 this returns "BRANCH=main;COMMIT=abc1234;". A failed
   * git call puts "UNK" in that slot instead.
   */
  private fun getGitData(workingDir : File) : String {
    val branchCmd = "git rev-parse --abbrev-ref HEAD"
    val commitCmd = "git rev-parse --short HEAD"
    val branch = runGitCommand(workingDir, branchCmd).trim()
    val commit = runGitCommand(workingDir, commitCmd).trim()
    return "BRANCH="+branch+";COMMIT="+commit+";"
  }

  private fun runGitCommand(workingDir: File, command: String) : String {
    try {
      // Splitting on single whitespace characters works because both commands are fixed strings
      // with no quoted arguments.
      val parts = command.split("\\s".toRegex())
      val proc = ProcessBuilder(*parts.toTypedArray())
        .directory(workingDir)
        .redirectOutput(ProcessBuilder.Redirect.PIPE)
        .redirectError(ProcessBuilder.Redirect.PIPE)
        .start()

      // Waits up to 10 seconds for git to exit, then reads whatever its standard output holds.
      proc.waitFor(10, TimeUnit.SECONDS)//blocks
      val br = BufferedReader(InputStreamReader(proc.inputStream, Charsets.UTF_8))
      return br.readText()
    } catch(e: Exception) {
      // Any failure, such as git not being on the PATH, yields "UNK" rather than aborting
      // initialization.
      return "UNK";
    }
  }

  /**
   * Example: "com/a/B::run(I)V" gives class "com/a/B", name "run" and descriptor "(I)V". Without
   * "::" or "(", an index is -1 and substring throws StringIndexOutOfBoundsException.
   */
  private fun parseLocation(location: String) : Method {
    val methodNameIdx = location.indexOf("::")
    val methodDescIdx = location.indexOf('(')
    val className = location.substring(0, methodNameIdx)
    val methodName = location.substring(methodNameIdx+2, methodDescIdx)
    val methodDesc = location.substring(methodDescIdx)
    return Method(className, methodName, methodDesc)
  }

  fun doInit() {

    // Runs the subclass's platform analysis before any filters or configs are built.
    analyzePlatform()

    // buildFilter returns null only for a missing local filter file, and mapNotNull drops that
    // spec.
    val includeFilters =
      config.filter.include.mapNotNull { buildFilter(config, it, getProjectRoot()) }.toMutableList()
    val excludeFilters =
      config.filter.exclude.mapNotNull { buildFilter(config, it, getProjectRoot()) }.toMutableList()
    val pinnedFilters =
      config.filter.pinned.mapNotNull { buildFilter(config, it, getProjectRoot()) }.toMutableList()
    // These three globs are pinned on every run, in addition to any configured pinned specs.
    pinnedFilters += listOf(
      GlobFilter("com/telsavex/transformer/module/PSTrace"),
      GlobFilter("com/telsavex/transformer/module/PSTraceKt"),
      GlobFilter("com/telsavex/userflow/*")
    )

    val includeExcludeFilter =
      IncludeExcludeFilter(includeFilters, excludeFilters, pinnedFilters)

    val runtimeClassPath = buildRuntimeClasspath();

    // A missing frameCounter section counts as disabled.
    val useFrameCounter = config.frameCounter?.enabled ?: false

    // Special forms for framecounter
    val specials = mutableListOf<SpecialLogger>()
      .let { list ->
        if (useFrameCounter) {
          // When the frame counter is enabled, Application.onCreate always gets a special logger
          // that calls logApplication.
          list.add(SpecialLogger(Method("android/app/Application", "onCreate", "()V"), null, "logApplication(Landroid/app/Application;)V", true, false, false))
        }

        list
      }

    val argsList = mutableListOf<ArgsLogger>()

    // Add configured special loggers
    config.special.forEach {
      val m = parseLocation(it.location)
      // A non-negative position becomes a one-element list; a negative one means multiplePositions
      // is used instead.
      val s = SpecialLogger(m, if (it.position >= 0) listOf(it.position) else it.multiplePositions, it.logMethod, it.logObj, it.static, it.logResult)
      specials += s
    }

    // Build the composable chain
    val finalFilter = if (config.usages?.mixedMode != false) {
      // add includeExcludeFilter
      composableFilter.add(includeExcludeFilter)
      composableFilter
    } else {
      composableFilter
    }


    val pluginVersion = config.pluginVersion
    val visits = config.logger.visits
    val zeroShot = config.filter.zeroShot


    // create a composed filter for instrumentation
    val filter = IncludeExcludeFilter(mutableListOf(finalFilter), mutableListOf(composableFilterReversed))

    // collect argument loggers into argsList
    config.args?.methods?.forEach { methodSpec ->
      val expansion = methodSpec.expansion?.associate { strings ->
        if (strings.contains(":")) {
          // Example: "2:foo" maps to 2 to "foo", and "3" maps to 3 to null. "2:a:b" keeps only
          // "a". A non-numeric index throws NumberFormatException, and for a repeated index
          // associate keeps the last entry.
          val idx = strings.split(':')
          idx[0].toInt() to idx[1]
        } else {
          strings.trim().toInt() to null
        }
      }

      val method = parseLocation(methodSpec.location)

      // A spec without expansion gets an empty map.
      ArgsLogger(method, expansion ?: mapOf())
        .also {
          argsList.add(it)
        }
    }
    
    val savingEnabled = config.storage.savingEnabled
    val savingClassesEnabled = config.storage.savingClassesEnabled
    val savingSlicesEnabled = config.storage.savingSlicesEnabled

    // frame-counter

    val sampleRate = if (useFrameCounter) config.frameCounter?.sampleRate ?: 0 else 0
    // With the frame counter off, these settings ignore config and take fixed defaults: sampleRate
    // 0, flush rate 0, no pre-compression, scaling 1, delay threshold 20, and no off-main capture.
    val sampleFlushRate = if (useFrameCounter) config.frameCounter?.sampleFlushRate ?: 0 else 0
    val samplePreCompress = if (useFrameCounter) config.frameCounter?.samplePreCompressEnabled ?: false else false
    val sampleScaling = if (useFrameCounter) config.frameCounter?.sampleScaling ?: 1f else 1f

    // default of 20
    val renderingDelay = if (useFrameCounter) config.frameCounter?.renderingDelaySamplingThreshold ?: 20L else 20L
    val captureOffMain = if (useFrameCounter) config.frameCounter?.captureOffMainEnabled ?: false else false

    // Null when the configuration has no locationMap section.
    val locationSettings = config.locationMap?.let {
      LocationMapSettings(buildId, it.mixedMode, it.legacy)
    }
    val ignoreClassesList = config.ignoreClassesList
    // Runs git twice in the project root; this blocks for up to 10 seconds per command.
    val gitData = getGitData(getProjectRoot())

    val userSessionTelemetryEnabled = config.userSession?.remoteLoggingEnabled ?: false

    // Arguments are positional, so their order must match the InstrumentationConfig constructor.
    InstrumentationConfig(
      pluginVersion,
      runtimeClassPath,
      visits,
      zeroShot,
      filter,
      argsList,
      specials,
      savingEnabled,
      savingClassesEnabled,
      savingSlicesEnabled,
      useFrameCounter,
      sampleRate,
      sampleFlushRate,
      samplePreCompress,
      sampleScaling,
      renderingDelay,
      captureOffMain,
      locationSettings,
      ignoreClassesList,
      gitData,
      userSessionTelemetryEnabled,
    ).also {
      // Must be assigned before the analyzer steps and Context below read injectConfig.
      injectConfig = it
    }

    analyzerSteps = analyzerStepFactories.map { factory ->
      factory.createAnalyzerStep(storage, injectConfig, logger)
    }

    // Unlike the event log, a missing AnalyzerChain is not caught here, so doInit fails.
    val classAnalyzer = ServiceLocator.get(AnalyzerChain::class.java)

    val context = Context(injectConfig, classAnalyzer, logger)

    // The chain is stored in injectorChain, which processClassStream uses later.
    val chain = InjectorChain(context).also {
      injectorChain = it;
    };

    // Injectors are added in this order: PSTrace, RNSystrace and Trace on every run, then Kotlin
    // and Java only when their instrument flags are set.
    chain.add(PSTraceClassInjector(context));
    
    chain.add(RNSystraceClassInjector())

    chain.add(TraceClassInjector(context))

    if (config.instrument.kotlin) {
      chain.add(KotlinClassInjector(context));
    }
    
    if (config.instrument.java) {
      chain.add(JavaClassInjector(context));
    }
  }

  abstract fun getProjectRoot(): File

  /**
   * Builds the filter described by a single filter spec.
   * Returns null when a local filter file is missing.
   */
  private fun buildFilter(
    config: Configuration,
    spec: Configuration.FilterItemSpec,
    projectRoot: File
  ): ClassFilter? {
    // Sources are tried in a fixed order: filename, local, github, a PSTool id or name, and
    // finally the inline pattern. The first one present decides the filter.
    val filename = spec.filename
    val local = spec.local
    val github = spec.github
    if (filename != null) {
      // A cached copy keyed by the spec string is used before disk. A relative path is resolved
      // against projectRoot, and here a missing file throws.
      val text = config.cachedConfigFiles?.data?.get(filename)?.also {
        logger.quiet("Loading filters from cached value $filename")
      } ?: File(filename).let { file ->
        file.takeIf { it.isAbsolute } ?: projectRoot / filename
      }.also {
        logger.quiet("Loading filters from ${it.absolutePath}")
      }.readText()
      return SimpleFilter(loadUnFilterData(text), logger)
    }
    if (local != null) {
      val text = config.cachedConfigFiles?.data?.get(local)?.also {
        logger.quiet("Loading local filters from cached value $local")
      } ?: try {
        File(local).let { file ->
          file.takeIf { it.isAbsolute } ?: projectRoot / local
        }.also {
          logger.quiet("Loading local filters from ${it.absolutePath}")
        }.readText()
      } catch (e: FileNotFoundException) {
        return null // skip missing local filter file
      }
      // The local file is YAML with a patterns list; each entry becomes a GlobFilter.
      return GlobListFilter(loadGlobData(text))
    }
    if (github != null) {
      val settings = loadSettings(projectRoot)
      // The ref of the configured GitHub location, or "main", becomes the default ref passed when
      // parsing this spec.
      val defaultRef = settings.getConfigGitHubLocation()?.let { ref ->
        GitHubLocation.fromString(ref).ref ?: "main"
      } ?: "main"
      val location = GitHubLocation.fromString(github, defaultRef)
      logger.quiet("Loading filters from $location")
      
      return SimpleFilter(
        location.load(settings.getConfigGitHubToken())
          .let(::loadUnFilterData), logger
      )
    }
    return if (spec.psfileid != null || spec.psfilename != null) {
      SimpleFilter(
        ConfigLoader {logger.quiet(it)}
          .loadFilterPSTool(spec, loadSettings(projectRoot))
          .let(::loadUnFilterData), logger
      )
    } else {
      // Reached only when no file, GitHub or PSTool source is set; a null pattern then throws
      // NullPointerException.
      GlobFilter(
        spec.pattern!!,
        spec.extends,
        spec.prevent
      ).let {
        // inverse wraps the glob in an InverseFilter.
        if (spec.inverse) InverseFilter(it)
        else it
      }
    }

  }
  /**
   * Keeps the names of well-formed lines as a set. Empty lines and lines starting with "#" after
   * trimming are skipped. Each other line must split into exactly 7 "|" fields, so "a|b|c|d|e|f|g"
   * passes. A leading "^" is stripped before FilterParams parses it, and any other line logs a
   * warning. A line of only spaces passes the empty check and gets that warning.
   */
  private fun loadUnFilterData(text: String): Set<String> =
    text.split("\n").let {
      val data: MutableSet<String> = mutableSetOf()
      it.forEach { line ->
        if (line.isNotEmpty() && !line.trim().startsWith("#")) {
          val commonError = {
            logger.quiet("WARN: Can't parse line '$line'")
          }
          if (line.split("|").size == 7) {
            try {
              data.add(FilterParams(line.let {
                if (it.startsWith("^")) it.substring(1) else it
              }).name)
            } catch (e: Exception) {
              commonError()
            }
          } else commonError()
        }
      }
      logger.quiet("Found ${data.size} filters.")
      // Logs the count of distinct names, after duplicates collapse in the set.
      eventLog?.log("number_of_filters", data.size)
      data
    }

  /**
   * Mirrors the local YAML shape, a top-level patterns list of glob strings.
   */
  data class LocalPatterns(val patterns: List<String>)
  /**
   * loadConfigOrThrow throws when the YAML has no patterns list or cannot be parsed.
   */
  private fun loadGlobData(yaml: String): List<GlobFilter> =
    with(
      com.sksamuel.hoplite.ConfigLoader.Builder().addSource(YamlPropertySource(yaml)).build()
        .loadConfigOrThrow<LocalPatterns>()
    ) {
      patterns.map { GlobFilter(it) }.also {
        logger.quiet("Found ${it.size} glob filters.")
      }
    }

  /**
   * Reads the whole class into memory and writes back the instrumented bytes. If instrumentation
   * throws, the original bytes are written so one bad class does not stop the build. doInit must
   * already have run.
   */
  fun processClassStream(name: String, inputStream: InputStream, outputStream : OutputStream) {
    // read bytes
    val initialValue = IOUtils.toByteArray(inputStream);
    var newValue : ByteArray;
    try {
      newValue = injectorChain.instrument(initialValue);
    } catch (e: Exception) {
      logger.error("Failed to instrument ${name}, using original contents", e)
      newValue = initialValue;
    }
    // write result
    IOUtils.write(newValue, outputStream)
  }

  /**
   * Checks ANDROID_JAR_PATH first as a direct path to the jar. It then searches SDK roots in
   * order: sdkDirectory, ANDROID_HOME, ANDROID_SDK_ROOT, ANDROID_SDK_HOME, the android.home
   * property, and the sdk.dir and android.dir keys of local.properties.
   */
  protected fun tryGetStubsJarPath(sdkVersion: String, sdkDirectory: File?): File? {
    // Try ANDROID_JAR_PATH first
    var androidJarPath: String? = System.getenv("ANDROID_JAR_PATH")
    if (androidJarPath != null) {
      logger.quiet("Trying SDK directory: $androidJarPath");
      val androidJar = File(androidJarPath)
      if (androidJar.exists()) {
        logger.quiet("Found android.jar in: $androidJarPath")
        return androidJar
      }
    }

    // Then try SDK directories
    val possibleSdkPaths = mutableListOf(
      System.getenv("ANDROID_HOME"),
      System.getenv("ANDROID_SDK_ROOT"),
      System.getenv("ANDROID_SDK_HOME"),
      System.getProperty("android.home")
    )

    // Inserting at index 0 makes an explicit sdkDirectory the first SDK root searched.
    sdkDirectory?.let { dir -> possibleSdkPaths.add(0, dir.absolutePath) }

    
    // Then try directories from local.properties
    var localPropertiesFile = getProjectRoot() / "local.properties"
    if (localPropertiesFile.exists()) {
      val localProperties = Properties()

      FileInputStream(localPropertiesFile).reader(Charsets.UTF_8).use { localProperties.load(it) }
      possibleSdkPaths.add(localProperties.getProperty("sdk.dir"))
      possibleSdkPaths.add(localProperties.getProperty("android.dir"))
    }

    // distinct keeps the first occurrence of each path; null entries reach tryGetJar, which
    // returns null for them.
    for (sdkPath in possibleSdkPaths.distinct()) {
      logger.quiet("Trying SDK directory: $sdkPath");
      val foundJar = tryGetJar(sdkVersion, sdkPath)
      if (foundJar != null) {
        logger.quiet("Found android.jar in ${foundJar.absolutePath}")
        return foundJar
      }
    }

    // Lists each distinct, non-null path that was searched.
    logger.warn(
      "android.jar for platform $sdkVersion not found inside\n" + possibleSdkPaths.filterNotNull()
        .distinct()
        .joinToString("\n") {
          it
        } + "\nPlease explicitly set path to android.jar with ANDROID_JAR_PATH"
    )
    return null;
  }

  /**
   * Example: "com/a/B.class" becomes "com/a/B". Each ignore regex must match that whole string,
   * because Regex.matches checks a full match. doInit must have run, since injectConfig is read
   * here.
   */
  fun isInstrumentableClassFile(path : String) : Boolean {
    with(path.lowercase()) {
      // filter for class files
      if (!endsWith(".class")) return false
      // filter for ignored classes
      val classPath = path.substringBefore(".class")
      if (injectConfig.ignoreClassesFilterList.any { it.classRegex.matches(classPath)  }) {
        logger.quiet("PSLogs: Fully ignoring $classPath")
        return false
      }
      return true
    }
  }

  /**
   * Example: for sdkVersion "android-33", this checks <sdk>/platforms/android-33/android.jar and
   * then <sdk>/sdk/platforms/android-33/android.jar, returning the first that exists.
   */
  private fun tryGetJar(sdkVersion: String, sdkPathString: String?): File? {
    if (sdkPathString == null)
      return null

    val sdkPath = File(sdkPathString)
    val resFile = sdkPath / "platforms"
    val resFileSdk = sdkPath / "sdk" / "platforms"
    return (resFile / sdkVersion)
      .let {
        it / "android.jar"
      }.takeIf { it.exists() }
      ?: (resFileSdk / sdkVersion).let {
        it / "android.jar"
      }.takeIf { it.exists() }
  }

  /**
   * Called first in doInit, before filters and the runtime classpath are built.
   */
  abstract fun analyzePlatform()

  /**
   * Its URLs are passed unchanged into InstrumentationConfig.
   */
  abstract fun buildRuntimeClasspath(): List<URL>



}
