package dev.marrow.modulo.kernel.storage

/**
 * A host-owned map of versioned envelope bytes, addressed by opaque storage keys.
 */
interface EmbeddedEnvelopeContainer {
    /** The opaque on-disk key of [dataTypeId] inside this container. */
    fun storageKey(dataTypeId: String): String

    /** The raw envelope, or null when absent. */
    fun read(storageKey: String): ByteArray?

    /** Stores the envelope under [storageKey]. */
    fun write(storageKey: String, bytes: ByteArray)

    /** Removes the envelope stored under [storageKey]. */
    fun remove(storageKey: String)

    /** Encoded byte length of each stored envelope by storage key, for bound enforcement. */
    fun entryLengths(): Map<String, Int>
}
