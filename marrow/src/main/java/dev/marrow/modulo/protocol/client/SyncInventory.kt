package dev.marrow.modulo.protocol.client

/** The client's answer: the entries it still needs. */
data class SyncInventory(val missing: List<SyncInventoryEntry>) {
    init {
        // At most 3067 entries, each entryIndex unique, or construction throws.
        require(missing.size <= 3067) { "Inventory exceeds one frame" }
        require(missing.map(SyncInventoryEntry::entryIndex).toSet().size == missing.size) { "Duplicate inventory index" }
    }
}
