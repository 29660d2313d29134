/*
 * Pairs a connection state machine, by default ConnectionStateMachine.initial(4096), with an
 * optional active fingerprint digest that starts null.
 */
package dev.marrow.modulo.protocol.internal.configuration

import dev.marrow.modulo.protocol.Digest
import dev.marrow.modulo.protocol.state.ConnectionStateMachine

internal data class ClientResume(
    val machine: ConnectionStateMachine = ConnectionStateMachine.initial(4096),
    val activeFingerprint: Digest? = null
)
