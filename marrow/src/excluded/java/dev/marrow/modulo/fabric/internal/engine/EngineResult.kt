/*
 * Snapshot returned by an engine run: the outcome, state machine, active fingerprint and packages,
 * session id, both sequence counters and the frame-size limit.
 */
package dev.marrow.modulo.fabric.internal.engine

import dev.marrow.modulo.protocol.Digest
import dev.marrow.modulo.protocol.client.SyncPackageIdentity
import dev.marrow.modulo.protocol.state.ConnectionStateMachine
import java.util.UUID

internal data class EngineResult(
    val outcome: EngineOutcome,
    val machine: ConnectionStateMachine,
    val activeFingerprint: Digest?,
    val activePackages: List<SyncPackageIdentity>,
    val sessionId: UUID?,
    val expectedServerSequence: Long,
    val nextClientSequence: Long,
    val maximumFrameBytes: Int,
)
