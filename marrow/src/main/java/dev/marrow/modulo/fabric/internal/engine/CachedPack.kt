package dev.marrow.modulo.fabric.internal.engine

import dev.marrow.modulo.common.Sha256
import dev.marrow.modulo.protocol.client.SyncPackageIdentity
import java.nio.file.Path

/**
 * A cached synthetic resource pack plus its SHA-256.
 *
 * @property owner the package identity this zip is for.
 * @property path the local zip file.
 * @property digest the pack's SHA-256.
 * @property cacheLease optional cache lease held for this file.
 * @property expectedBytes expected byte count of the cached payload.
 * @property wire the wire kind of the cached payload.
 */
internal data class CachedPack(
    val owner: SyncPackageIdentity,
    val path: Path,
    val digest: Sha256,
    val cacheLease: AutoCloseable? = null,
    val expectedBytes: Long,
    val wire: WireKind,
)
