/*
 * Gives each storage scope an identity-keyed flag plus entry and byte caps, all taken from
 * DataLimits.
 */
package dev.marrow.modulo.common.content

/**
 * The lifetime and identity a data holder is attached to, with its entry and byte limits.
 */
enum class DataScope(
    val identityKeyed: Boolean,
    val maximumEntries: Int,
    val maximumBytes: Int,
) {
    /**
     * SERVER keeps the per-holder entry cap but allows 4,194,304 bytes.
     */
    SERVER(true, DataLimits.MAXIMUM_ENTRIES_PER_HOLDER, DataLimits.SERVER_STORE_MAXIMUM_BYTES),
    /**
     * PLAYER uses the document caps: 256 entries and 262,144 bytes.
     */
    PLAYER(true, DataLimits.DOCUMENT_MAXIMUM_ENTRIES, DataLimits.DOCUMENT_MAXIMUM_BYTES),
    CLIENT(
        true,
        DataLimits.CLIENT_STORE_MAXIMUM_ENTRIES,
        DataLimits.CLIENT_STORE_MAXIMUM_BYTES,
    ),
    WORLD(false, DataLimits.MAXIMUM_ENTRIES_PER_HOLDER, DataLimits.MAXIMUM_BYTES_PER_HOLDER),
    ENTITY(false, DataLimits.MAXIMUM_ENTRIES_PER_HOLDER, DataLimits.MAXIMUM_BYTES_PER_HOLDER),
    /**
     * CHUNK has the tightest caps: 64 entries and 32,768 bytes.
     */
    CHUNK(false, DataLimits.MAXIMUM_ENTRIES_PER_CHUNK, DataLimits.MAXIMUM_BYTES_PER_CHUNK),
    BLOCK_ENTITY(false, DataLimits.MAXIMUM_ENTRIES_PER_HOLDER, DataLimits.MAXIMUM_BYTES_PER_HOLDER),
}
