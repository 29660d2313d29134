/*
 * Holds one registry's delta entries and rejects, at construction, any section that is empty, too
 * large for a u16 count, unsorted by key, inconsistent in state ids, or active without a kind.
 */
package dev.marrow.modulo.engine.delta

data class RegistryDeltaSection(
    val registryId: String,
    val kindId: String?,
    val hasStates: Boolean,
    val entries: List<RegistryDeltaEntry>,
) {
    init {
        require(entries.isNotEmpty()) {
            "A delta section must not be empty"
        }
        require(entries.size <= 0xFFFF) {
            "Section $registryId entry count must fit a u16"
        }
        // Checking neighbours is enough, since strictly ascending pairs also rule out duplicate
        // keys.
        entries.zipWithNext().forEach { (left, right) ->
            require(left.key < right.key) {
                "Section $registryId keys are not strictly ascending at ${right.key}"
            }
        }
        entries.forEach { entry ->
            require((entry.stateIdBase != null) == hasStates) {
                "State ids are exactly for sections with states: ${entry.key}"
            }
            // The elvis runs require only when kindId is null, so every entry must be a tombstone.
            kindId ?: require(entry.tombstone) {
                "Kind-less section $registryId carries active ${entry.key}"
            }
        }
    }

    /**
     * sortedBy is stable, so entries with equal rawId keep their key order.
     */
    fun entriesInRawIdOrder(): List<RegistryDeltaEntry> = entries.sortedBy { it.rawId }
}
