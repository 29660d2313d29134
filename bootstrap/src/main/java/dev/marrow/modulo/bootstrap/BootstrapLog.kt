/*
 * Appends timestamped, level-tagged lines to bootstrap.log inside the directory given to open;
 * when open has not run or has failed, file writes are skipped silently, but warn still reaches
 * stderr. Each append opens, writes and closes the file on its own, and warn adds a failure's
 * stack trace as a second entry.
 */
package dev.marrow.modulo.bootstrap

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.time.Instant

/** Append-only bootstrap log; warnings are mirrored to stderr. */
internal object BootstrapLog {
    @Volatile private var target: Path? = null

    fun open(diagnosticsDirectory: Path) {
        // Only directory creation can fail here; the log file itself is created by the first
        // append.
        target = try {
            Files.createDirectories(diagnosticsDirectory)
            val logFile = diagnosticsDirectory.resolve("bootstrap.log")
            logFile
        } catch (failure: Exception) {
            null
        }
    }

    /** The on-disk log file, or null when it could not be opened. */
    fun path(): Path? = target

    fun info(message: String) = append("INFO", message)

    fun warn(message: String, failure: Throwable? = null) {
        val line = if (failure == null) message else "$message: ${failure.javaClass.name}: ${failure.message}"
        append("WARN", line)
        System.err.println("modulo bootstrap: $line")
        failure?.let {
            // Stack traces are cut to 65,536 characters before being written.
            val trace = it.stackTraceToString().take(65_536)
            append("WARN", trace)
            System.err.println(trace)
        }
    }

    private fun append(level: String, message: String) {
        val file = target ?: return
        try {
            Files.writeString(
                file,
                "${Instant.now()} $level $message\n",
                StandardOpenOption.CREATE, StandardOpenOption.APPEND,
            )
        } catch (_: Exception) {
            // Logging must never itself fail bootstrap.
        }
    }
}
