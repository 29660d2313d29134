/*
 * Describes a cached pack file owned by a sync package, with its digest, expected size and
 * optional lease.
 */
package dev.marrow.modulo.fabric.internal.engine

import dev.marrow.modulo.common.Sha256
import dev.marrow.modulo.protocol.client.SyncPackageIdentity
import java.nio.file.Path

internal data class CachedPack(
    val owner: SyncPackageIdentity,
    val path: Path,
    val digest: Sha256,
    val cacheLease: AutoCloseable? = null,
    val expectedBytes: Long,
)
