/*
 * Single-method check on a file that signals rejection by throwing any Exception.
 */
package dev.marrow.modulo.fabric.internal.cache

import java.nio.file.Path

fun interface ArtifactValidator {
    @Throws(Exception::class)
    fun validate(path: Path)
}
