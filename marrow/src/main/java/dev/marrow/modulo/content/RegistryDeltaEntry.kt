package dev.marrow.modulo.content

import dev.marrow.modulo.common.content.ContentKey

/**
 * One delta entry: the profile-independent [key], the [rawId] it claims in the
 * producing profile, a [tombstoneAlias] bit, and a variant [payload]. Block and
 * fluid entries also carry their [stateIdBase]/[stateCount] state-id range.
 */
data class RegistryDeltaEntry(
    val key: ContentKey,
    val rawId: Int,
    val tombstoneAlias: Boolean,
    val payload: DeltaPayload,
    val stateIdBase: Int? = null,
    val stateCount: Int? = null,
) {
    init {
        require(rawId >= 0) { "rawId must be non-negative" }
        // A state-id range needs both its base and its count; an entry with neither carries no
        // state ids.
        require((stateIdBase == null) == (stateCount == null)) {
            "stateIdBase and stateCount must be declared together"
        }
        // A declared range covers at least one state id.
        stateCount?.let { count ->
            require(count in 1..65535) { "stateCount must be in 1..65535" }
        }
        stateIdBase?.let { base -> require(base >= 0) { "stateIdBase must be non-negative" } }
    }
}
