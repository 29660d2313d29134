package dev.marrow.modulo.fabric.internal.engine

import dev.marrow.modulo.protocol.Digest
import dev.marrow.modulo.protocol.state.ConnectionStateMachine

/**
 * A connection state machine carried over to a following session, plus the fingerprint of the
 * active sync profile if there was one (else null).
 */
internal data class ResumedSession(
    val machine: ConnectionStateMachine,
    val activeFingerprint: Digest?,
)
