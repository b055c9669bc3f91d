/*
 * Passes RESOURCES content through the build unchanged and then writes the location map. For each
 * transform input, directory inputs are copied file by file into a cleaned directory output. Jar
 * inputs are unpacked into a cleaned directory output, or copied whole as a jar if unpacking
 * fails. After all copying, if the configuration holds a location map, LocationMap.save writes it
 * with the build id to a file whose place transform resolves.
 */
package com.telsavex.transformer.plugin.transforms

import com.android.build.api.transform.DirectoryInput
import com.android.build.api.transform.Format
import com.android.build.api.transform.JarInput
import com.android.build.api.transform.QualifiedContent.ContentType
import com.android.build.api.transform.QualifiedContent.DefaultContentType
import com.android.build.api.transform.Status
import com.android.build.api.transform.TransformInvocation
import com.telsavex.shadow.org.apache.commons.io.FileUtils
import com.telsavex.shadow.org.apache.commons.io.IOUtils
import com.telsavex.transformer.instrumentation.location.LocationMap
import com.telsavex.transformer.instrumentation.logging.buildlog.Logger
import com.telsavex.transformer.plugin.extensions.VariantConfiguration
import com.telsavex.transformer.plugin.util.ensureDirectoryExists
import com.telsavex.transformer.plugin.util.normalizedRelativeFilePath
import com.telsavex.transformer.util.config.Configuration
import org.gradle.api.NamedDomainObjectContainer
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.jar.JarFile

class ResourceTransform(
    psExtension: NamedDomainObjectContainer<VariantConfiguration>,
    config: Configuration,
    buildId: String,
    logger: Logger
) : PSTransform(psExtension, config, buildId, logger) {

    override fun getName(): String = ResourceTransform::class.java.simpleName

    override fun getInputTypes(): Set<ContentType> = typeResources


    override fun transform(transformInvocation: TransformInvocation) {
        transformInvocation.inputs.forEach { ti ->
            copyDirectoryInputs(transformInvocation, ti.directoryInputs)
            copyJarInputs(transformInvocation, ti.jarInputs)
        }

        /*  Saving map to a file */

        val configMap = config.locationMap
        // The map is written only after every input has been copied, because copying cleans the
        // directory outputs and would otherwise delete a map saved into one of them.
        if (configMap != null) {
            // A rooted path is used as is. Any other path, or MAP_FILE_DEFAULT_NAME when none is
            // set, is resolved inside the directory output of the first jar of the first input, so
            // path maps/loc gives that output's maps/loc. first() throws if that input has no
            // jars.
            val mapFile = if (configMap.path != null && File(configMap.path).isRooted) {
                File(configMap.path)
            } else {
                val filePathWithName = configMap.path ?: MAP_FILE_DEFAULT_NAME
                val ti = transformInvocation.inputs.firstOrNull()
                    ?: throw IllegalStateException("Couldn't find a place to save a map file")
                val jarInput = ti.jarInputs.first()
                val dirOutput = transformInvocation.outputProvider.getContentLocation(
                    jarInput.name,
                    jarInput.contentTypes,
                    jarInput.scopes,
                    Format.DIRECTORY
                )
                val file = File(dirOutput, filePathWithName)
                if (!file.parentFile.exists()) {
                    file.parentFile.mkdirs()
                }
                file
            }
            LocationMap.save(mapFile.absolutePath, buildId)
            logger.quiet("Map file is saved to ${mapFile.absolutePath}")
        }
    }

    private fun copyDirectoryInputs(
        transformInvocation: TransformInvocation,
        directoryInputs: Collection<DirectoryInput>
    ) {
        val outputProvider = transformInvocation.outputProvider
        directoryInputs.forEach { di ->
            logger.debug("TransformInput dir " + di)

            val dirOutput = outputProvider.getContentLocation(
                di.name, di.contentTypes, di.scopes, Format.DIRECTORY
            )

            logger.debug("  Directory input " + di.file)
            logger.debug("  Directory output " + dirOutput)

            // Ensure output & clean it
            dirOutput.ensureDirectoryExists()
            // Directory inputs are copied in full on every run, whatever their incremental status,
            // so files left from a previous run are removed first.
            FileUtils.cleanDirectory(dirOutput)

            var files = 0
            logger.debug("Copying ${di.file} to $dirOutput")

            // A null extension filter with recursion enabled visits every regular file under the
            // input; each is written under the same relative path in the output, with parent
            // directories created as needed.
            FileUtils.iterateFiles(di.file, null, true).forEach { file ->
                val relative = di.file.normalizedRelativeFilePath(file)
                val outFile = File(dirOutput, relative)
                outFile.parentFile.let(File::ensureDirectoryExists)
                IOUtils.buffer(FileInputStream(file)).use { input ->
                    IOUtils.buffer(FileOutputStream(outFile)).use { output ->
                        IOUtils.copy(input, output)
                    }
                }
                files += 1
            }
            logger.debug("  Files processed: $files")
        }
    }

    private fun copyJarInputs(transformInvocation: TransformInvocation, jarInputs: Collection<JarInput>) {
        val outputProvider = transformInvocation.outputProvider
        jarInputs.forEach { ji ->
            logger.debug("TransformInput jar " + ji)

            // Getting output
            val dirOutput = outputProvider.getContentLocation(
                ji.name, ji.contentTypes, ji.scopes, Format.DIRECTORY
            )
            logger.debug("  Jar input " + ji.file)
            logger.debug("  Dir output " + dirOutput)

            // Transforming
            val transformRequired = !transformInvocation.isIncremental
                    || (ji.status == Status.ADDED || ji.status == Status.CHANGED)
            when {
                transformRequired -> {
                    // Prepare output
                    dirOutput.ensureDirectoryExists()
                    FileUtils.cleanDirectory(dirOutput)

                    val inputJar = JarFile(ji.file)
                    var counter = 0
                    try {
                        // The separator is appended so a sibling such as /build/out2 does not pass
                        // the prefix check for /build/out. An entry ../x resolves outside the root
                        // and throws, which sends the jar to the fallback below.
                        val outputRoot = dirOutput.canonicalPath + File.separator
                        inputJar.entries().asSequence().forEach { je ->
                            val outFile = File(dirOutput, je.name)
                            when {
                                // Directory entries are skipped because each file's parent
                                // directories are created before it is written.
                                je.isDirectory -> Unit
                                else -> {
                                    // Refuse entries that would be written outside of the output dir
                                    if (!outFile.canonicalPath.startsWith(outputRoot)) {
                                        throw IOException("Jar entry is outside of the output dir: ${je.name}")
                                    }
                                    outFile.parentFile.let(File::ensureDirectoryExists).also {
                                        inputJar.getInputStream(je).use { input ->
                                            IOUtils.buffer(FileOutputStream(outFile)).use { output ->
                                                IOUtils.copy(input, output)
                                            }
                                        }
                                        counter += 1
                                    }
                                }
                            }
                        }
                        logger.debug("Entries copied: $counter")
                    } catch (exception: Exception) {
                        // perhaps it is a bad jar
                        logger.error("Can't process jar ${ji.name}. Just copied.")
                        // Any failure while extracting, including the outside-of-root check, drops
                        // the partly filled directory output and copies the original jar to the
                        // JAR-format location instead.
                        dirOutput.deleteRecursively()
                        val jarOutput = outputProvider.getContentLocation(
                            ji.name, ji.contentTypes, ji.scopes, Format.JAR
                        )
                        FileUtils.copyFile(ji.file, jarOutput)
                    } finally {
                        inputJar.close()
                    }
                }

                ji.status == Status.REMOVED -> {
                    logger.debug("  REMOVED")
                    if (dirOutput.exists()) {
                        FileUtils.forceDelete(dirOutput)
                    }
                }
            }
        }
    }

    private val typeResources: Set<ContentType> = setOf<ContentType>(DefaultContentType.RESOURCES)

    companion object {
        private const val MAP_FILE_DEFAULT_NAME = "mapfile"
    }
}
