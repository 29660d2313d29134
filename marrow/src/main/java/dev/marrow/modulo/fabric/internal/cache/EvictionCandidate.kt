/*
 * Immutable record of one stored object's digest, path, size and last-access time.
 */
package dev.marrow.modulo.fabric.internal.cache

import dev.marrow.modulo.common.Sha256
import java.nio.file.Path
import java.nio.file.attribute.FileTime

internal data class EvictionCandidate(
  val digest: Sha256,
  val path: Path,
  val bytes: Long,
  val lastAccess: FileTime,
)
