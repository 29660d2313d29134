package dev.marrow.modulo.content

/** Whether a ledger entry is active or retired. */
enum class LedgerStatus {
    ACTIVE,
    /**
     * Tombstoned entries still hold their raw id and count toward the band.
     */
    TOMBSTONE,
}
