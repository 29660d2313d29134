/*
 * Keeps the immutable bookkeeping for one connection's configuration exchange: inbound and
 * outbound frame sequences, operation IDs, deadline generations, state-machine transitions and the
 * terminal outcome. Every changing method returns a new copy, so callers must keep the returned
 * state and drop the old one. Inbound frames are checked against the session and the expected
 * sequence before the counter moves, and outbound frames need a session that is already set. fail
 * and close latch a terminal value, and after that both return the state unchanged.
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
    val maximumFrameBytes: Int = 30719,
    val maximumTransferWindow: Int = 32,
    val nextOperation: Long = 1,
    val deadlines: Map<DeadlinePurpose, DeadlineToken> = emptyMap(),
    val terminal: ConfigurationTerminal? = null,
    val failure: ProtocolFailure? = null,
) {
    /**
     * The frame limit must be 40 through 30719, so the default sits at the top of the range, and
     * both sequences must fit in an unsigned 32-bit value.
     */
    init {
        require(nextTransitionOrdinal > 0) { "Transition ordinals start at one" }
        require(expectedInboundSequence in 0..UInt.MAX_VALUE.toLong()) { "Invalid inbound sequence" }
        require(nextOutboundSequence in 0..UInt.MAX_VALUE.toLong()) { "Invalid outbound sequence" }
        require(maximumFrameBytes >= 40 && maximumFrameBytes < 30720) {
            "Invalid frame limit"
        }
        require(maximumTransferWindow in 1..32) {
            "Invalid transfer window"
        }
        require(nextOperation > 0) { "Operation IDs start at one" }
    }

    fun allocateOperation(): Pair<TransactionState, OperationId> {
        val operation = OperationId(nextOperation)
        return copy(nextOperation = Math.addExact(nextOperation, 1)) to operation
    }

    /**
     * Arming a purpose again replaces its token with the next generation, for example 2 becomes 3,
     * so isCurrent rejects tokens from earlier arms of the same purpose.
     */
    fun arm(purpose: DeadlinePurpose): Pair<TransactionState, DeadlineToken> {
        val generation = Math.addExact(deadlines[purpose]?.generation ?: 0L, 1L)
        val token = DeadlineToken(purpose, generation)
        return copy(deadlines = deadlines + (purpose to token)) to token
    }

    /**
     * A purpose that was never armed has no entry, so any token for it compares unequal to null
     * and counts as stale.
     */
    fun isCurrent(token: DeadlineToken): Boolean = deadlines[token.purpose] == token

    /**
     * Frames are accepted strictly in order: with expectedInboundSequence 5, only sequence 5
     * passes and the next expected value becomes 6. While sessionId is null, any session ID is
     * accepted.
     */
    fun consumeInbound(frame: ClientFrame): TransactionState {
        ClientFrameContract.requireConfigurationFrame(frame)
        val expectedSession = sessionId
        if (expectedSession != null && frame.sessionId != expectedSession) {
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
     * The frame carries the current outbound sequence and the returned state holds the next one,
     * so the pair must be used together.
     */
    fun allocateOutbound(type: ClientMessageType, payload: Binary): Pair<TransactionState, ClientFrame> {
        val id = checkNotNull(sessionId) { "Cannot send without a protocol session" }
        val frame = ClientFrame(
            0,
            type,
            0,
            id,
            ClientFrameContract.configurationStream(type),
            nextOutboundSequence,
            payload,
        )
        return copy(nextOutboundSequence = incrementSequence(nextOutboundSequence)) to frame
    }

    /**
     * Event IDs keep the namespace's high 64 bits and put the ordinal in the low bits, so ordinal
     * 3 gives a distinct ID for each transition that can be reproduced.
     */
    fun advance(event: ConnectionEvent): TransactionState =
        copy(
            machine = machine.advance(
                eventId = UUID(transitionNamespace.mostSignificantBits, nextTransitionOrdinal),
                event = event,
                fingerprint = EVENT_FINGERPRINTS[event.ordinal],
            ),
            nextTransitionOrdinal = Math.addExact(nextTransitionOrdinal, 1),
        )

    fun fail(failure: ProtocolFailure): TransactionState {
        if (terminal != null) return this
        // A machine already in FAILED or CLOSED is not advanced again, and only the terminal and
        // failure are recorded.
        val failing = if (machine.state in setOf(ConnectionState.FAILED, ConnectionState.CLOSED)) this else {
            advance(ConnectionEvent.PROTOCOL_FAILURE)
        }
        return failing.copy(terminal = ConfigurationTerminal.FAILED, failure = failure)
    }

    fun close(): TransactionState {
        if (terminal != null) return this
        val closing = advance(ConnectionEvent.CONNECTION_CLOSED)
        return closing.copy(terminal = ConfigurationTerminal.CLOSED)
    }

    /**
     * Sequences stop at 4294967295 instead of wrapping, so running out shows up as a sequence
     * violation.
     */
    private fun incrementSequence(current: Long): Long {
        if (current == UInt.MAX_VALUE.toLong()) {
            throw ProtocolException(ProtocolErrorCode.SEQUENCE_VIOLATION, "MOD0 sequence exhausted")
        }
        return current + 1
    }

    private companion object {
        /**
         * Each event gets one SHA-256 digest, hashed from the single byte of its ordinal and
         * looked up by that ordinal in advance.
         */
        val EVENT_FINGERPRINTS: List<Digest> = ConnectionEvent.entries.map { event ->
            Digest.sha256(byteArrayOf(event.ordinal.toByte()))
        }
    }
}
