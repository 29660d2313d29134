/*
 * Holds content ID registries with a generation counter and per-state watermarks, and summarizes
 * each registry's active and tombstoned counts in registry id order.
 */
package dev.marrow.modulo.engine.ledger

/**
 * Content ID registries keyed by registry id, together with per-state watermarks.
 */
data class ContentLedger(
    val generation: Long,
    val stateWatermarks: Map<String, Int>,
    val registries: Map<String, LedgerRegistry>,
) {
    init {
        // A zero or negative generation throws IllegalArgumentException at construction.
        require(generation >= 1L) { "generation must be positive" }
        require(stateWatermarks.values.all { it >= 0 }) { "State watermarks must be non-negative" }
    }

    fun occupancySummary(): List<String> = registries.entries
        .sortedBy { it.key }
        .map { (registryId, registry) ->
            val tombstoned = registry.entries.values.count { it.status == LedgerStatus.TOMBSTONE }
            // Every entry that is not TOMBSTONE counts as active, so 5 entries with 2 tombstoned
            // give 3 active.
            val active = registry.entries.size - tombstoned
            "content ids $registryId: $active active, $tombstoned tombstoned, ${registry.entries.size} total"
        }

    companion object {
        const val SCHEMA: String = "dev.marrow.modulo/content-ledger/v2"
    }
}
