package dev.marrow.modulo.fabric.internal.content

import dev.marrow.modulo.fabric.internal.engine.WireKind
import dev.marrow.modulo.protocol.client.SyncPackageIdentity

import java.nio.file.Path

/**
 * One pack after preparation, with its synthetic pack id. [snapshotPath] is the verified snapshot
 * of the cached archive, not the cache path.
 */
data class PreparedFabricPack(
  val owner: SyncPackageIdentity,
  val wire: WireKind,
  val snapshotPath: Path,
) {
  /**
   * Computed rather than a constructor property, so data class equals and copy ignore it, and it
   * always follows owner.
   */
  val id: String
    get() = syntheticPackId(owner.packageId)
}
