package dev.marrow.modulo.fabric.internal.content

import dev.marrow.modulo.fabric.internal.activation.VerifiedSnapshot

/**
 * The prepared packs together with the snapshots behind them. Closing releases the snapshots,
 * newest first, and then drains the retirement queue.
 */
class PreparedFabricPacks internal constructor(
  val packs: List<PreparedFabricPack>,
  private val snapshots: List<VerifiedSnapshot>,
) : AutoCloseable {
  override fun close() {
    // Newest first mirrors the cleanup in prepareFabricPacks. A release that throws stops the
    // remaining releases and the drain.
    snapshots.asReversed().forEach { SnapshotRetirement.release(it.path) }
    SnapshotRetirement.drain()
  }
}
