package dev.marrow.modulo.bootstrap.update

import dev.marrow.modulo.bootstrap.BootstrapLog
import dev.marrow.modulo.bootstrap.store.StateFiles
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.Path
import java.util.jar.JarEntry
import java.util.jar.JarOutputStream

/**
 * Registers the exit swap helper: a JVM shutdown hook that, on every bootstrap exit, checks
 * for a staged update and, when one is pending, writes the helper's spec file and launches it.
 */
internal object ExitHelperLauncher {
    /**
     * Only this one class file is packed into the helper jar, so the helper cannot load any other
     * class from this bootstrap at run time.
     */
    private const val HELPER_CLASS = "dev.marrow.modulo.bootstrap.exit.ExitHelper"

    /**
     * [ownSha256Prefix] names the extracted helper jar (`exit-helper-<prefix>.jar`).
     */
    fun registerHook(staging: UpdateStaging, ownJar: Path?, ownSha256Prefix: String) {
        Runtime.getRuntime().addShutdownHook(
            Thread({ spawnIfStaged(staging, ownJar, ownSha256Prefix) }, "modulo-exit-helper-spawn"),
        )
    }

    private fun spawnIfStaged(staging: UpdateStaging, ownJar: Path?, ownSha256Prefix: String) {
        try {
            val staged = staging.read() ?: return // nothing staged
            // Without an own jar there is nothing to swap, so no helper is spawned.
            val target = ownJar ?: return

            val jar = extractHelperJar(staging.updatesDir, ownSha256Prefix)
            val self = ProcessHandle.current()
            // The file name is keyed by pid so bootstrap processes exiting at the same time write
            // separate spec files.
            val specFile = staging.updatesDir.resolve("exit-${self.pid()}.spec.properties")
            // startInstant() is the epoch-milli start time where the platform reports it
            // (-1 otherwise).
            val startMillis = self.info().startInstant().map { it.toEpochMilli() }.orElse(-1L)
            StateFiles.writeProperties(
                specFile,
                mapOf(
                    "pid" to self.pid().toString(),
                    "start" to startMillis.toString(),
                    "staged" to staged.jar.toString(),
                    "hash" to staged.sha256,
                    "staged_properties" to staging.stagedPropertiesPath().toString(),
                    "target" to target.toString(),
                    "lease" to staging.leaseFile.toString(),
                    "marker" to staging.completionMarkerPath().toString(),
                    "log" to (BootstrapLog.path()?.toString() ?: ""),
                ),
            )

            val java = Path.of(System.getProperty("java.home"), "bin").let { bin ->
                listOf("java", "java.exe").map { bin.resolve(it) }.firstOrNull { Files.isRegularFile(it) }
            }
            if (java == null) {
                BootstrapLog.warn(
                    "exit helper did not spawn: no java binary under ${Path.of(System.getProperty("java.home"), "bin")}; " +
                        "swap retries next exit",
                )
                return
            }
            // The child outlives this exiting JVM, so nothing would ever drain pipes to it. Its
            // output is appended to a file next to the log, or discarded when there is no log
            // path.
            val helperOutput = BootstrapLog.path()?.resolveSibling("exit-helper.err")
            val process = ProcessBuilder(
                java.toString(),
                "-cp",
                jar.toString(),
                HELPER_CLASS,
                specFile.toString(),
            )
                .redirectOutput(
                    helperOutput?.toFile()?.let { ProcessBuilder.Redirect.appendTo(it) } ?: ProcessBuilder.Redirect.DISCARD,
                )
                .redirectError(
                    helperOutput?.toFile()?.let { ProcessBuilder.Redirect.appendTo(it) } ?: ProcessBuilder.Redirect.DISCARD,
                )
                .start()
            BootstrapLog.info("exit helper spawned as pid ${process.pid()} from $java for staged bootstrap ${staged.sha256}")
        } catch (t: Throwable) {
            // Throwable is caught so a failure here never escapes the shutdown hook. The staged
            // update stays in place, so the next exit tries again.
            BootstrapLog.warn("exit helper did not spawn; swap retries next exit", t)
        }
    }

    /**
     * The helper ships as part of this bootstrap jar: extract its class resource, and wrap it
     * in a single-entry jar under updatesDir so it can be launched as `java -cp <jar> <class>`.
     *
     * Reuses an existing extracted jar for this bootstrap hash instead of rewriting it.
     */
    private fun extractHelperJar(updatesDir: Path, ownSha256Prefix: String): Path {
        // For example, this gives "/dev/marrow/modulo/bootstrap/exit/ExitHelper.class". The jar
        // entry drops the leading slash.
        val resource = "/${HELPER_CLASS.replace('.', '/')}.class"
        val classBytes = ExitHelperLauncher::class.java.getResourceAsStream(resource)
            ?.use { it.readAllBytes() }
            ?: error("helper class resource $resource is missing from the bootstrap jar")

        Files.createDirectories(updatesDir)
        val destination = updatesDir.resolve("exit-helper-$ownSha256Prefix.jar")
        // The name carries the bootstrap hash, so an existing file is taken to hold the current
        // helper.
        if (Files.isRegularFile(destination)) return destination

        val temp = Files.createTempFile(updatesDir, "exit-helper", ".tmp")
        try {
            JarOutputStream(Files.newOutputStream(temp)).use { jar ->
                jar.putNextEntry(JarEntry(resource.removePrefix("/")))
                jar.write(classBytes)
                jar.closeEntry()
            }
            try {
                // Without REPLACE_EXISTING, this throws if another process placed the jar first.
                // Its copy is then kept and this one is dropped.
                Files.move(temp, destination)
            } catch (_: FileAlreadyExistsException) {
                // Another process already placed the helper jar.
            }
        } finally {
            // After a successful move the temp file is gone and this does nothing. It only removes
            // the leftover when writing failed or another process won the move.
            Files.deleteIfExists(temp)
        }
        return destination
    }
}
