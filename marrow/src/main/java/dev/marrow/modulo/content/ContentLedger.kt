/*
 * Holds a generation-numbered snapshot of content registries by kind, with non-negative block and
 * fluid state watermarks checked at construction. It also renders one occupancy line per registry.
 */
package dev.marrow.modulo.content

data class ContentLedger(
    val generation: Long,
    val blockStateWatermark: Int,
    val fluidStateWatermark: Int,
    val registries: Map<ContentRegistryKind, LedgerRegistry>,
) {
    init {
        require(generation >= 1) { "generation must be positive" }
        require(blockStateWatermark >= 0 && fluidStateWatermark >= 0) {
            "State watermarks must be non-negative"
        }
    }

    fun occupancySummary(): List<String> = registries.map { (kind, registry) ->
        val tombstones = registry.entries.values.count { entry -> entry.status == LedgerStatus.TOMBSTONE }
        // Every entry that is not a tombstone counts as active. For example, 10 entries with 3
        // tombstoned gives 7 active.
        val active = registry.entries.size - tombstones
        "content ids ${kind.registryKey}: $active active, $tombstones tombstoned, ${registry.entries.size}/16384 of cap"
    }

    companion object {
        const val SCHEMA = "dev.marrow.modulo/content-ledger/v1"
    }
}
