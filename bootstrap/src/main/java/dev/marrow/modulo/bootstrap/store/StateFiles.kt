/*
 * Writes small state files by staging content in a sibling temporary file and renaming it over the
 * target, turns string maps into sorted, escaped property text that readProperties can load back,
 * and hashes files. Reads log a warning and treat an unreadable or malformed file as absent, while
 * writes and hashing pass I/O errors to the caller.
 */
package dev.marrow.modulo.bootstrap.store

import dev.marrow.modulo.bootstrap.BootstrapLog
import java.nio.channels.FileChannel
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.security.MessageDigest
import java.util.Properties

/**
 * Atomic small-file writes and tolerant property reads. Content is fsynced before the rename,
 * so a crash leaves the old file or the new one and never a torn one.
 */
internal object StateFiles {
    fun writeAtomically(path: Path, content: String) {
        Files.createDirectories(path.parent)
        // The temporary file sits in the target's own directory, so the rename stays on one
        // filesystem.
        val temporary = Files.createTempFile(path.parent, path.fileName.toString(), ".tmp")
        try {
            FileChannel.open(temporary, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)
                .use { channel ->
                    channel.write(java.nio.ByteBuffer.wrap(content.toByteArray(Charsets.UTF_8)))
                    channel.force(true)
                }
            try {
                Files.move(
                    temporary, path,
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE,
                )
            } catch (_: AtomicMoveNotSupportedException) {
                // Used where the filesystem cannot move atomically; the replacement still happens,
                // but without the atomic guarantee.
                Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING)
            }
        } finally {
            // After a successful move the temporary path no longer exists, so this only removes
            // what a failed write left behind.
            Files.deleteIfExists(temporary)
        }
    }

    fun writeProperties(path: Path, values: Map<String, String>) {
        // Sorting by key makes equal maps give identical bytes; for example, a map of b=2 and a=1
        // is written as the line a=1 and then the line b=2.
        writeAtomically(path, values.entries.sortedBy { it.key }
            .joinToString("\n") { "${it.key.escaped()}=${it.value.escaped()}" } + "\n")
    }

    private fun String.escaped(): String = buildString(length) {
        this@escaped.forEach { character ->
            when (character) {
                '\\' -> append("\\\\")
                '\t' -> append("\\t")
                '\n' -> append("\\n")
                '\r' -> append("\\r")
                '#', '!', '=', ':', ' ' -> append('\\').append(character)
                else -> if (character.code < 0x20 || character.code > 0x7e) {
                    append("\\u%04x".format(character.code))
                } else {
                    append(character)
                }
            }
        }
    }

    fun readProperties(path: Path): Map<String, String>? {
        if (!Files.isRegularFile(path)) return null
        return try {
            val properties = Properties()
            Files.newInputStream(path).use(properties::load)
            properties.entries.associate { it.key.toString() to it.value.toString() }
        } catch (failure: java.io.IOException) {
            BootstrapLog.warn("state file $path is unreadable; treated as absent", failure)
            null
        } catch (failure: IllegalArgumentException) {
            BootstrapLog.warn("state file $path is malformed; treated as absent", failure)
            null
        }
    }

    fun sha256(path: Path): String {
        val digest = MessageDigest.getInstance("SHA-256")
        Files.newInputStream(path).use { input ->
            val buffer = ByteArray(65_536)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
