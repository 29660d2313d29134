/*
 * Describes a cached registry delta file by path, digest and optional lease.
 */
package dev.marrow.modulo.fabric.internal.engine

import dev.marrow.modulo.common.Sha256
import java.nio.file.Path

internal data class CachedDelta(
    val path: Path,
    val digest: Sha256,
    val cacheLease: AutoCloseable? = null,
)
