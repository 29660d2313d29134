package dev.marrow.modulo.engine.ledger

import dev.marrow.modulo.common.content.ContentKey

/**
 * The raw-id ledger of one registry: the band from [watermark] (inclusive) to [nextId] (exclusive)
 * and every keyed identity in it, active and tombstoned.
 */
data class LedgerRegistry(
    val watermark: Int,
    val nextId: Int,
    val entries: Map<ContentKey, LedgerEntry>,
)
