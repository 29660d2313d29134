/*
 * Owns the file at path and deletes it on close, tolerating an already-missing file.
 */
package dev.marrow.modulo.fabric.internal.activation

import java.nio.file.Files
import java.nio.file.Path

internal class VerifiedSnapshot(
    val path: Path,
) : AutoCloseable {
    override fun close() {
        Files.deleteIfExists(path)
    }
}
