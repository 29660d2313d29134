/*
 * Obtains an Instrumentation for the running JVM by trying three sources in order. First it uses
 * one already published by ClientInstrumentationAgent. Next it attaches this JVM to itself with
 * the bootstrap JAR as the agent. Last it starts a separate java process running AttachHelper
 * against this process id. An attach path counts as success only if the agent afterwards publishes
 * an Instrumentation that supports retransformation, read back through reflection. acquire does
 * not throw: failures become an Acquisition with mode "unavailable" and a length-bounded
 * diagnostic.
 */
package dev.marrow.modulo.bootstrap.agent

import com.sun.tools.attach.VirtualMachine
import java.lang.instrument.Instrumentation
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.util.concurrent.TimeUnit

object ClientInstrumentationAcquirer {

    /**
     * mode is "premain", "self-attach", "helper-attach" or "unavailable"; diagnostic is "OK" or
     * the joined failure reasons.
     */
    data class Acquisition(
        val instrumentation: Instrumentation?,
        val mode: String,
        val diagnostic: String,
    ) {
        val available: Boolean get() = instrumentation != null
    }

    fun acquire(): Acquisition {
        // An agent loaded at startup is used as is, and no attach is attempted.
        fromSystemLoader()?.let { return Acquisition(it, "premain", "OK") }
        // Without a packaged JAR neither attach path can run, so this returns at once.
        val jar = runCatching { ownJar() }.getOrElse { failure ->
            return Acquisition(null, "unavailable", describe(failure))
        }

        // Best-effort: a JVM that forbids self-attach may load the same executable from an external process.
        try {
            val machine = VirtualMachine.attach(processId())
            try {
                // The agent receives its own JAR path as "outer=<path>". detach sits in finally,
                // so the attach handle is released even when loading fails.
                machine.loadAgent(jar.toString(), "outer=$jar")
            } finally {
                machine.detach()
            }
            return published("self-attach")
        } catch (failure: Throwable) {
            val selfAttachFailure = describe(failure)
            // attachThroughHelper returns null on success and getOrElse maps any exception to its
            // description, so only a null result reaches published("helper-attach").
            val helperFailure = runCatching { attachThroughHelper(jar) }
                .getOrElse(::describe)
                ?: return published("helper-attach")
            return Acquisition(null, "unavailable", "self-attach: $selfAttachFailure; helper: $helperFailure")
        }
    }

    /** Builds the command line of the external attach helper, using the first java launcher found below [javaHome]. */
    internal fun helperCommand(javaHome: Path, pid: Long, agentJar: Path): List<String> {
        // java is checked before java.exe; if neither exists the exception surfaces to acquire as
        // the helper failure.
        val binary = listOf("java", "java.exe")
            .map { name -> javaHome.resolve("bin").resolve(name) }
            .firstOrNull { candidate -> Files.isRegularFile(candidate) }
            ?: throw IllegalStateException("No java launcher below $javaHome")
        return listOf(
            binary.toString(),
            "-cp",
            agentJar.toString(),
            AttachHelper::class.java.name,
            pid.toString(),
            agentJar.toString(),
        )
    }

    private fun attachThroughHelper(jar: Path): String? {
        val javaHome = Path.of(System.getProperty("java.home"))
        val pid = ProcessHandle.current().pid()
        val command = helperCommand(javaHome, pid, jar)
        val helper = ProcessBuilder(command)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .redirectInput(ProcessBuilder.Redirect.INHERIT)
            .start()
        // stderr fills a fixed 16 KiB buffer. Once it is full, the loop keeps reading and
        // discarding single bytes so the helper never blocks on a full pipe.
        val stderr = ByteArray(MAX_HELPER_STDERR_BYTES)
        var stderrLength = 0
        val drain = Thread {
            helper.errorStream.use { input ->
                while (true) {
                    val remaining = stderr.size - stderrLength
                    if (remaining == 0) {
                        if (input.read() < 0) break
                    } else {
                        val read = input.read(stderr, stderrLength, remaining)
                        if (read < 0) break
                        stderrLength += read
                    }
                }
            }
        }
        // A daemon drain thread stuck on a pipe cannot keep the JVM alive.
        drain.isDaemon = true
        drain.start()
        try {
            if (!helper.waitFor(HELPER_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                helper.destroyForcibly()
                return "attach helper timed out after ${HELPER_TIMEOUT_SECONDS}s"
            }
            // The helper has exited; a pipe descendant must not retain this bootstrap thread.
            drain.join(TimeUnit.SECONDS.toMillis(1))
            val status = helper.exitValue()
            // Exit code 0 means success. Otherwise the captured stderr, decoded as UTF-8 and
            // trimmed, becomes the diagnostic.
            if (status == 0) return null
            val diagnostic = String(stderr, 0, stderrLength, Charsets.UTF_8).trim()
                .ifEmpty { "no stderr" }
            return "attach helper exited $status: ${bounded(diagnostic)}"
        } catch (interrupted: InterruptedException) {
            helper.destroyForcibly()
            // The interrupt flag is restored after killing the helper, so callers still see the
            // interruption.
            Thread.currentThread().interrupt()
            return "interrupted while waiting for the attach helper"
        }
    }

    /**
     * An attach that reported success counts only once the agent's Instrumentation is visible;
     * otherwise the agent's own diagnostic explains why.
     */
    private fun published(mode: String): Acquisition {
        val instrumentation = fromSystemLoader()
            ?: return Acquisition(null, "unavailable", "agentmain did not publish Instrumentation: ${agentDiagnostic()}")
        return Acquisition(instrumentation, mode, "OK")
    }

    private fun processId(): String = ProcessHandle.current().pid().toString()

    /**
     * The agent class is looked up by name through the system class loader, not this class's
     * loader, and its static instrumentation method is invoked. An instance without retransform
     * support is treated as absent.
     */
    private fun fromSystemLoader(): Instrumentation? =
        try {
            val publication = ClassLoader.getSystemClassLoader()
                .loadClass(ClientInstrumentationAgent::class.java.name)
            val instrumentation = publication.getMethod("instrumentation").invoke(null) as? Instrumentation
            instrumentation?.takeIf { it.isRetransformClassesSupported }
        } catch (_: ReflectiveOperationException) {
            null
        }

    private fun agentDiagnostic(): String =
        try {
            val publication = ClassLoader.getSystemClassLoader()
                .loadClass(ClientInstrumentationAgent::class.java.name)
            bounded(publication.getMethod("diagnostic").invoke(null)?.toString() ?: "no diagnostic")
        } catch (failure: ReflectiveOperationException) {
            failure.javaClass.simpleName
        }

    /**
     * The location this class was loaded from must resolve to a regular file ending in .jar, so a
     * class directory fails the check.
     */
    fun ownJar(): Path {
        val codeSource = ClientInstrumentationAcquirer::class.java.protectionDomain.codeSource
            ?: throw IllegalStateException("Missing modulo code source")
        val location = codeSource.location.toURI()
        val jar = resolveRealPath(Path.of(location))
        check(Files.isRegularFile(jar, LinkOption.NOFOLLOW_LINKS) && jar.fileName.toString().endsWith(".jar")) {
            "Self-attach requires the packaged modulo bootstrap JAR; use premain in development"
        }
        return jar
    }

    private fun describe(failure: Throwable): String =
        "${failure.javaClass.name}: ${bounded(failure.message)}"

    /**
     * Messages are cut to 512 characters, and null becomes "no diagnostic".
     */
    private fun bounded(message: String?): String = message?.take(512) ?: "no diagnostic"

    private const val HELPER_TIMEOUT_SECONDS = 15L
    private const val MAX_HELPER_STDERR_BYTES = 16 * 1024
}
