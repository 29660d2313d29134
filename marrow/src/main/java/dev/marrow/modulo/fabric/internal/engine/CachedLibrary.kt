/*
 * Describes a cached library file with its digest, expected size and optional lease.
 */
package dev.marrow.modulo.fabric.internal.engine

import dev.marrow.modulo.common.Sha256
import java.nio.file.Path

internal data class CachedLibrary(
    val path: Path,
    val digest: Sha256,
    val cacheLease: AutoCloseable? = null,
    val expectedBytes: Long,
)
