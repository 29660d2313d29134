package dev.marrow.modulo.engine.ledger

import dev.marrow.modulo.engine.DurableSpec

/** The ledger's status is the content ledger's: an entry is active or a tombstone. */
typealias LedgerStatus = dev.marrow.modulo.content.LedgerStatus

/**
 * One ledger record of the engine's ledger: the raw save id, whether it is active or a tombstone,
 * the durable spec that rebuilds it, and the native state-id span of a stateful entry.
 */
data class LedgerEntry(
    val rawId: Int,
    val status: LedgerStatus,
    val durable: DurableSpec,
    val stateIdBase: Int? = null,
    val stateCount: Int? = null,
)
