/*
 * Holds the configuration-phase connection state immutably: each method that changes something
 * returns a copy, so callers must keep using the returned value or counters and sequences repeat.
 * It checks and advances inbound and outbound frame sequences, hands out operation IDs and
 * deadline tokens, and feeds events to ConnectionStateMachine under IDs built from
 * transitionNamespace. fail and close set terminal once, and later calls to either return the
 * state as is.
 */
package dev.marrow.modulo.protocol.internal.configuration

import dev.marrow.modulo.protocol.Binary
import dev.marrow.modulo.protocol.Digest
import dev.marrow.modulo.protocol.ProtocolErrorCode
import dev.marrow.modulo.protocol.ProtocolException
import dev.marrow.modulo.protocol.client.ClientFrame
import dev.marrow.modulo.protocol.client.ClientFrameContract
import dev.marrow.modulo.protocol.client.ClientMessageType
import dev.marrow.modulo.protocol.state.ConnectionEvent
import dev.marrow.modulo.protocol.state.ConnectionState
import dev.marrow.modulo.protocol.state.ConnectionStateMachine
import java.util.UUID

internal data class TransactionState(
    val machine: ConnectionStateMachine,
    val transitionNamespace: UUID,
    val nextTransitionOrdinal: Long = 1,
    val sessionId: UUID? = null,
    val expectedInboundSequence: Long = 0,
    val nextOutboundSequence: Long = 0,
    val maximumFrameBytes: Int = 30 * 1024 - 1,
    val maximumTransferWindow: Int = 32,
    val nextOperation: Long = 1,
    val deadlines: Map<DeadlinePurpose, DeadlineToken> = emptyMap(),
    val terminal: ConfigurationTerminal? = null,
    val failure: ProtocolFailure? = null,
) {
    /**
     * Sequences must fit an unsigned 32-bit value, 0 to 4294967295. The frame limit ranges from 40
     * to 30719, so the default 30 * 1024 - 1 is its maximum, and the default window of 32 is
     * likewise the top of its range.
     */
    init {
        require(nextTransitionOrdinal > 0) { "Transition ordinals start at one" }
        require(expectedInboundSequence in 0..0xffff_ffffL) { "Invalid inbound sequence" }
        require(nextOutboundSequence in 0..0xffff_ffffL) { "Invalid outbound sequence" }
        require(maximumFrameBytes in 40 until 30 * 1024) { "Invalid frame limit" }
        require(maximumTransferWindow in 1..32) { "Invalid transfer window" }
        require(nextOperation > 0) { "Operation IDs start at one" }
    }

    /**
     * Returns the current ID together with a copy advanced by one; for example, nextOperation 1
     * gives OperationId(1) and a state holding 2. addExact throws on overflow instead of wrapping
     * to a negative value.
     */
    fun allocateOperation(): Pair<TransactionState, OperationId> {
        val identity = OperationId(nextOperation)
        return copy(nextOperation = Math.addExact(nextOperation, 1L)) to identity
    }

    /**
     * Each arm for a purpose bumps its generation, starting at 1, and replaces the stored token,
     * so an earlier token for that purpose stops matching in isCurrent.
     */
    fun arm(purpose: DeadlinePurpose): Pair<TransactionState, DeadlineToken> {
        val existingGeneration = deadlines[purpose]?.generation ?: 0L
        val token =
            DeadlineToken(
                purpose = purpose,
                generation = Math.addExact(existingGeneration, 1L),
            )
        return copy(deadlines = deadlines + (purpose to token)) to token
    }

    fun isCurrent(token: DeadlineToken): Boolean = deadlines[token.purpose] == token

    /**
     * Checks the frame contract first, then the session only once sessionId is set, then an exact
     * sequence match. For example, when expecting 5, frame 5 returns a copy expecting 6, while
     * frame 6 throws and nothing changes.
     */
    fun consumeInbound(frame: ClientFrame): TransactionState {
        ClientFrameContract.requireConfigurationFrame(frame)
        val currentSession = sessionId
        if (currentSession != null && frame.sessionId != currentSession) {
            throw ProtocolException(ProtocolErrorCode.STATE_VIOLATION, "Frame for an unknown session")
        }
        if (frame.sequence != expectedInboundSequence) {
            throw ProtocolException(
                ProtocolErrorCode.SEQUENCE_VIOLATION,
                "Frame sequence ${frame.sequence} does not match $expectedInboundSequence",
            )
        }
        return copy(expectedInboundSequence = incrementSequence(expectedInboundSequence))
    }

    /**
     * Throws IllegalStateException when there is no session; the frame takes the current outbound
     * sequence and the copy holds the next one.
     */
    fun allocateOutbound(
        type: ClientMessageType,
        payload: Binary,
    ): Pair<TransactionState, ClientFrame> {
        val currentSession =
            checkNotNull(sessionId) { "Cannot send without a protocol session" }
        val frame =
            ClientFrame(
                0,
                type,
                0,
                currentSession,
                ClientFrameContract.configurationStream(type),
                nextOutboundSequence,
                payload,
            )
        return copy(nextOutboundSequence = incrementSequence(nextOutboundSequence)) to frame
    }

    /**
     * The ordinal fills the low 64 bits and rises by one per call, so successive events get
     * distinct IDs; if machine.advance throws, no copy is made.
     */
    fun advance(event: ConnectionEvent): TransactionState {
        // Event IDs are derived from the namespace's high bits and a per-state ordinal.
        val eventIdentity = UUID(transitionNamespace.mostSignificantBits, nextTransitionOrdinal)
        val result = machine.advance(eventIdentity, event, EVENT_FINGERPRINTS[event.ordinal])
        return copy(
            machine = result.machine,
            nextTransitionOrdinal = Math.addExact(nextTransitionOrdinal, 1L),
        )
    }

    /**
     * The first terminal wins; a machine already FAILED or CLOSED is not advanced again, but the
     * failure is still recorded.
     */
    fun fail(failure: ProtocolFailure): TransactionState {
        if (terminal != null) return this
        val advanced =
            if (
                machine.state == ConnectionState.FAILED ||
                machine.state == ConnectionState.CLOSED
            ) {
                this
            } else {
                advance(ConnectionEvent.PROTOCOL_FAILURE)
            }
        return advanced.copy(
            terminal = ConfigurationTerminal.FAILED,
            failure = failure,
        )
    }

    fun close(): TransactionState {
        if (terminal != null) return this
        val advanced = advance(ConnectionEvent.CONNECTION_CLOSED)
        return advanced.copy(terminal = ConfigurationTerminal.CLOSED)
    }

    /**
     * Throws at 4294967295 instead of wrapping to 0 or leaving the range that init enforces.
     */
    private fun incrementSequence(value: Long): Long {
        if (value == 0xffff_ffffL) {
            throw ProtocolException(
                ProtocolErrorCode.SEQUENCE_VIOLATION,
                "MOD0 sequence exhausted",
            )
        }
        return value + 1
    }

    private companion object {
        // One digest per event, indexed by the event's ordinal.
        val EVENT_FINGERPRINTS = ConnectionEvent.entries.map { Digest.sha256(byteArrayOf(it.ordinal.toByte())) }
    }
}
