package dev.marrow.modulo.content

import dev.marrow.modulo.content.spec.BlockSpec
import dev.marrow.modulo.content.spec.EntitySpec
import dev.marrow.modulo.content.spec.FluidSpec
import dev.marrow.modulo.content.spec.ItemSpec
import dev.marrow.modulo.content.spec.StateSchema

/** One ledger record: a raw save id and its metadata. */
data class LedgerEntry(
    /** Save-wire raw id. */
    val rawId: Int,
    /** Whether the entry is active or a tombstone. */
    val status: LedgerStatus,
    /** Optional materialized state schema. */
    val stateSchema: StateSchema? = null,
    /** True for entries that carry a block entity. */
    val blockEntity: Boolean = false,
    /** First reserved native state id. */
    val stateIdBase: Int? = null,
    /** Number of reserved native state ids. */
    val stateCount: Int? = null,
    /** Optional block metadata. */
    val blockSpec: BlockSpec? = null,
    /** Optional fluid metadata. */
    val fluidSpec: FluidSpec? = null,
    /** Optional entity metadata. */
    val entitySpec: EntitySpec? = null,
    /** Optional item metadata. */
    val itemSpec: ItemSpec? = null,
) {
    init {
        require(rawId >= 0) { "rawId must be non-negative" }
        // Base and count form one reservation: both null means none, and declaring only one of
        // them is rejected.
        require((stateIdBase == null) == (stateCount == null)) { "stateIdBase and stateCount must be declared together" }
        // A declared reservation covers at least one state id; a count of zero or less fails.
        stateCount?.let { require(it >= 1) { "stateCount must be positive" } }
    }
}
