package dev.marrow.modulo.content

import dev.marrow.modulo.common.content.ContentKey

/**
 * The complete raw-id ledger.
 *
 * Raw ids must be unique and fill the band from [watermark] up to [nextId] without holes.
 */
data class LedgerRegistry(
    /** Inclusive bottom of the raw-id band. */
    val watermark: Int,
    /** Exclusive top of the assigned raw-id band. */
    val nextId: Int,
    /** All keyed identities in the band, active and tombstoned. */
    val entries: Map<ContentKey, LedgerEntry>,
) {
    init {
        require(watermark >= 0) { "watermark must be non-negative" }
        require(nextId >= watermark) { "nextId must not be below the watermark" }
        require(entries.size <= 1 shl 14) { "Ledger registry exceeds 16384 entries" }
        val ids = entries.values.map { it.rawId }.sorted()
        require(ids.toSet().size == ids.size) { "Ledger registry repeats a raw id" }
        ids.forEach { id ->
            require(id < nextId && watermark <= id) { "Ledger id $id escapes its band" }
        }
        // Ids are unique and inside the band, so equal counts mean every id from watermark to
        // nextId is used: watermark 10, nextId 13 needs ids 10, 11, 12.
        require(ids.size == nextId - watermark) { "Ledger id band has holes" }
    }
}
