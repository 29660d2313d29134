/*
 * Wraps a bounded list of missing inventory entries, validated at construction.
 */
package dev.marrow.modulo.protocol.client

data class SyncInventory(
    val missing: List<SyncInventoryEntry>,
) {
    init {
        require(missing.size <= 3067) { "Inventory is unbounded" }
        val indices = missing.map { it.entryIndex }
        // A repeated index shrinks the set, so the sizes differ.
        require(indices.toSet().size == missing.size) { "Duplicate inventory index" }
    }
}
