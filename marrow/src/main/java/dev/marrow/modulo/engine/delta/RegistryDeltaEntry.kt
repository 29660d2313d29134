package dev.marrow.modulo.engine.delta

import dev.marrow.modulo.common.content.ContentKey
import dev.marrow.modulo.engine.DurableSpec

/**
 * One registry entry in a [RegistryDelta], keyed by content identity.
 *
 * An entry is either a **live value** (`tombstone == false`) carrying the raw `id`,
 * an optional [durable] spec, a contiguous [[stateIdBase], [stateIdBase] + [stateCount])
 * span when it owns states, and its opaque [extra] bytes, or a **tombstone**
 * (`tombstone == true`) naming a key that is gone. [stateIdBase] and [stateCount] are
 * both present or both absent.
 *
 * @property key registry key identity.
 * @property rawId raw registry ID for this key; never negative.
 * @property tombstone whether this entry names a removed key rather than a live value.
 * @property durable declared [DurableSpec], or `null` when the entry is non-durable.
 *   A tombstone always carries one.
 * @property stateIdBase first assigned state ID for this entry, or `null` when the
 *   entry owns no states.
 * @property stateCount contiguous state count in 1..65535, or `null` whenever
 *   [stateIdBase] is absent.
 * @property extra the entry's opaque serialized value bytes, round-tripped verbatim.
 *   A tombstone carries none.
 */
data class RegistryDeltaEntry(
    val key: ContentKey,
    val rawId: Int,
    val tombstone: Boolean,
    val durable: DurableSpec?,
    val extra: ByteArray = EMPTY,
    val stateIdBase: Int? = null,
    val stateCount: Int? = null,
) {
    init {
        require(rawId >= 0) { "rawId must be non-negative" }
        // The codec writes base and count together, so a half-declared span could not round-trip.
        require((stateIdBase == null) == (stateCount == null)) {
            "stateIdBase and stateCount must be declared together"
        }
        // The upper bound matches the U16 the codec writes. Zero is excluded so a declared span is
        // never empty.
        stateCount?.let { require(it in 1..65535) { "stateCount must be in 1..65535" } }
        stateIdBase?.let { require(it >= 0) { "stateIdBase must be non-negative" } }
        // A tombstone still names its durable spec but carries no value bytes.
        if (tombstone) {
            require(durable != null) { "Tombstone $key carries no durable spec" }
            require(extra.isEmpty()) { "Tombstone $key carries extra bytes" }
        }
    }

    /**
     * ByteArray compares by reference, so the generated equals would treat two decodes of the same
     * bytes as different.
     */
    override fun equals(other: Any?): Boolean =
        other is RegistryDeltaEntry && key == other.key && rawId == other.rawId &&
            tombstone == other.tombstone && durable == other.durable &&
            extra.contentEquals(other.extra) && stateIdBase == other.stateIdBase &&
            stateCount == other.stateCount

    /**
     * Hashes extra by content so the result stays consistent with equals.
     */
    override fun hashCode(): Int =
        listOf(key, rawId, tombstone, durable, extra.contentHashCode(), stateIdBase, stateCount).hashCode()

    companion object {
        /** The empty value payload carried by valueless and tombstone entries. */
        @JvmField
        val EMPTY: ByteArray = ByteArray(0)
    }
}
