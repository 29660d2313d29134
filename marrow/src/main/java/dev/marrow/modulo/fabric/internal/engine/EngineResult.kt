/*
 * Holds the outcome of an engine step together with the connection state machine, active
 * fingerprint and packages, session id, sequence counters and frame limit.
 */
package dev.marrow.modulo.fabric.internal.engine

import dev.marrow.modulo.protocol.Digest
import dev.marrow.modulo.protocol.NamespacedId
import dev.marrow.modulo.protocol.client.SyncPackageIdentity
import dev.marrow.modulo.protocol.state.ConnectionStateMachine
import java.util.UUID

/**
 * Nullable fingerprint and session id may be absent; receivedChannels defaults to empty.
 */
internal data class EngineResult(
    val outcome: EngineOutcome,
    val machine: ConnectionStateMachine,
    val activeFingerprint: Digest?,
    val activePackages: List<SyncPackageIdentity>,
    val sessionId: UUID?,
    val expectedServerSequence: Long,
    val nextClientSequence: Long,
    val maximumFrameBytes: Int,
    val receivedChannels: List<NamespacedId> = emptyList()
)
