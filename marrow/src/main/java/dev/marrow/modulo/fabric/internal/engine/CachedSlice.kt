/*
 * Locates a cached slice file and records its expected package identity, SHA-256 digest and byte
 * size, optionally holding a closeable cache lease.
 */
package dev.marrow.modulo.fabric.internal.engine

import dev.marrow.modulo.common.Sha256
import dev.marrow.modulo.protocol.client.SyncPackageIdentity
import java.nio.file.Path

internal data class CachedSlice(
    val expectedIdentity: SyncPackageIdentity,
    val path: Path,
    val digest: Sha256,
    val cacheLease: AutoCloseable? = null,
    val expectedBytes: Long,
)
