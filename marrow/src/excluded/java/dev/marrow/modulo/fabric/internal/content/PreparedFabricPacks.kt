package dev.marrow.modulo.fabric.internal.content

import dev.marrow.modulo.fabric.internal.activation.VerifiedSnapshot

/**
 * Prepared synthetic-pack descriptors paired with the verified snapshots retained for them.
 * Closing releases the snapshots in reverse order and then drains snapshot retirement.
 */
internal class PreparedFabricPacks(
    val packs: List<PreparedFabricPack>,
    private val snapshots: List<VerifiedSnapshot>,
) : AutoCloseable {
    /**
     * If restore throws, close is skipped and the snapshots stay retained.
     */
    fun closeAfterSuccessfulRestore(restore: () -> Unit) {
        restore()
        close()
    }

    override fun close() {
        snapshots.asReversed().forEach { SnapshotRetirement.release(it.path) }
        // Runs only after every snapshot has been released.
        SnapshotRetirement.drain()
    }
}
