package dev.marrow.modulo.protocol.client

/** How the missing entries should be moved. */
data class SyncPlan(val transfer: List<SyncPlanEntry>) {
    init {
        // At most 3067 entries, each entryIndex unique, or construction throws.
        require(transfer.size <= 3067) { "Plan exceeds one frame" }
        require(transfer.map(SyncPlanEntry::entryIndex).toSet().size == transfer.size) { "Duplicate plan index" }
    }
}
