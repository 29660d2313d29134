/*
 * Checks one registry's part of a delta when it is built, failing through require with
 * IllegalArgumentException. A section must be non-empty, hold at most 16384 entries and have keys
 * in strictly ascending order. Only block and fluid sections carry state-id ranges, and each
 * payload variant must fit both the registry kind and the entry's tombstone bit. The raw-id
 * ordering is not stored but sorted again on each request.
 */
package dev.marrow.modulo.content

/**
 * One registry's entries in a delta, sorted strictly ascending by key.
 */
data class RegistryDeltaSection(
    val kind: ContentRegistryKind,
    val entries: List<RegistryDeltaEntry>,
) {
    init {
        require(entries.isNotEmpty()) { "A delta section must not be empty" }
        require(entries.size <= 16384) {
            "Section ${kind.registryKey} exceeds 16384 entries"
        }
        // zipWithNext compares each entry with its neighbour, so the strict comparison also
        // rejects duplicate keys: keys a, a fail at the second a, while a single entry has no
        // pairs to compare.
        for ((previous, next) in entries.zipWithNext()) {
            require(previous.key < next.key) {
                "Section ${kind.registryKey} keys are not strictly ascending at ${next.key}"
            }
        }
        // RegistryDeltaEntry already validates the range values and that base and count appear
        // together, so this check only ties their presence to the section kind.
        val carriesStateIds = kind == ContentRegistryKind.BLOCK || kind == ContentRegistryKind.FLUID
        for (entry in entries) {
            require((entry.stateIdBase != null) == carriesStateIds) {
                "State ids are exactly for block/fluid sections: ${entry.key}"
            }
            require(payloadShapeMatches(entry)) {
                "Entry ${entry.key} carries a ${entry.payload::class.java.simpleName} payload, " +
                    "invalid for ${if (entry.tombstoneAlias) "a tombstone" else "an active entry"} in ${kind.registryKey}"
            }
        }
    }

    /**
     * Entries in ascending [RegistryDeltaEntry.rawId] order, computed on demand
     * rather than stored alongside the key-sorted [entries].
     */
    fun entriesInRawIdOrder(): List<RegistryDeltaEntry> =
        entries.sortedBy { it.rawId }

    /**
     * Both when expressions have no else branch, so a new ContentRegistryKind constant will not
     * compile until it is handled in each. NATIVE and ATTRIBUTE tombstones always fail, so those
     * sections can hold only active entries.
     */
    private fun payloadShapeMatches(entry: RegistryDeltaEntry): Boolean =
        if (entry.tombstoneAlias) {
            when (kind) {
                ContentRegistryKind.ITEM -> entry.payload is DeltaPayload.Item
                ContentRegistryKind.BLOCK -> entry.payload is DeltaPayload.Block
                ContentRegistryKind.BLOCK_ENTITY -> entry.payload is DeltaPayload.BlockEntity
                ContentRegistryKind.MENU -> entry.payload is DeltaPayload.Menu
                ContentRegistryKind.SOUND_EVENT -> entry.payload is DeltaPayload.Sound
                ContentRegistryKind.PARTICLE_TYPE -> entry.payload is DeltaPayload.Particle
                ContentRegistryKind.STATUS_EFFECT -> entry.payload is DeltaPayload.StatusEffect
                ContentRegistryKind.FLUID -> entry.payload is DeltaPayload.Fluid
                ContentRegistryKind.ENTITY_TYPE -> entry.payload is DeltaPayload.Entity
                ContentRegistryKind.DATA_COMPONENT -> entry.payload is DeltaPayload.DataComponent
                ContentRegistryKind.NATIVE -> false
                ContentRegistryKind.ATTRIBUTE -> false
            }
        } else {
            // Six kinds share the Identity variant, while BLOCK_ENTITY and DATA_COMPONENT use the
            // same variant here as for their tombstones.
            when (kind) {
                ContentRegistryKind.ITEM,
                ContentRegistryKind.MENU,
                ContentRegistryKind.SOUND_EVENT,
                ContentRegistryKind.PARTICLE_TYPE,
                ContentRegistryKind.STATUS_EFFECT,
                ContentRegistryKind.ATTRIBUTE,
                -> entry.payload is DeltaPayload.Identity
                ContentRegistryKind.BLOCK -> entry.payload is DeltaPayload.BlockSchema
                ContentRegistryKind.BLOCK_ENTITY -> entry.payload is DeltaPayload.BlockEntity
                ContentRegistryKind.FLUID -> entry.payload is DeltaPayload.FluidHalf
                ContentRegistryKind.ENTITY_TYPE -> entry.payload is DeltaPayload.EntityShape
                ContentRegistryKind.DATA_COMPONENT -> entry.payload is DeltaPayload.DataComponent
                ContentRegistryKind.NATIVE -> entry.payload is DeltaPayload.Native
            }
        }
}
