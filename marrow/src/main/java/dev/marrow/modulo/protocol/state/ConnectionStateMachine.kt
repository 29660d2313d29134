/*
 * Tracks one connection's protocol phase as an immutable value: each applied event produces a new
 * machine with the next state, a generation one higher and an updated history of event IDs, while
 * the receiver stays unchanged. Replaying a recorded ID with the same event and fingerprint
 * returns DUPLICATE, and reusing it with different semantics throws. validateInbound checks client
 * message types against the current state. Callers start from initial() and must keep the machine
 * returned in each TransitionResult, because advance never mutates in place.
 */
package dev.marrow.modulo.protocol.state

import dev.marrow.modulo.protocol.Digest
import dev.marrow.modulo.protocol.ProtocolErrorCode
import dev.marrow.modulo.protocol.ProtocolException
import dev.marrow.modulo.protocol.client.ClientMessageType
import java.util.Collections
import java.util.UUID

class ConnectionStateMachine private constructor(
    val state: ConnectionState,
    val generation: Long,
    processed: Map<UUID, EventRecord>,
    private val historyLimit: Int,
) {
    /**
     * Read-only view over a map built fresh for each machine (empty, or the copy made in advance),
     * so older machines keep their own history.
     */
    private val processed: Map<UUID, EventRecord> = Collections.unmodifiableMap(processed)

    /**
     * History is checked first, then terminal no-ops, and only then the next state; an illegal
     * transition throws before anything is recorded, so that ID can be retried later.
     */
    fun advance(eventId: UUID, event: ConnectionEvent, fingerprint: Digest): TransitionResult {
        val previous = processed[eventId]
        if (previous != null) {
            if (previous.event == event && previous.fingerprint == fingerprint) {
                return TransitionResult(this, TransitionDisposition.DUPLICATE)
            }
            throw ProtocolException(ProtocolErrorCode.IDEMPOTENCY_CONFLICT, "Connection event ID was reused with different semantics")
        }
        // Closing or failure events that arrive once the connection is already terminal count as duplicates.
        if (
            (event == ConnectionEvent.CONNECTION_CLOSED && state == ConnectionState.CLOSED) ||
            (event == ConnectionEvent.PROTOCOL_FAILURE && state in TERMINAL_STATES) ||
            (event == ConnectionEvent.CLEANUP_COMPLETE && state == ConnectionState.CLOSED)
        ) {
            // These terminal no-ops are not added to the history and do not bump the generation.
            return TransitionResult(this, TransitionDisposition.DUPLICATE)
        }
        val next = nextState(event)
        val nextProcessed = LinkedHashMap(processed)
        // LinkedHashMap iterates in insertion order, so this drops the oldest ID; with limit 256
        // and 256 entries, one is removed and the new one added, keeping size 256. An evicted ID
        // would later be treated as new.
        if (nextProcessed.size >= historyLimit) {
            val eviction = nextProcessed.entries.iterator()
            eviction.next()
            eviction.remove()
        }
        nextProcessed[eventId] = EventRecord(event, fingerprint)
        return TransitionResult(
            ConnectionStateMachine(
                next,
                try {
                    // addExact throws at Long.MAX_VALUE instead of wrapping negative, which
                    // becomes LIMIT_EXCEEDED.
                    Math.addExact(generation, 1L)
                } catch (exception: ArithmeticException) {
                    throw ProtocolException(ProtocolErrorCode.LIMIT_EXCEEDED, "Connection state generation exhausted", exception)
                },
                nextProcessed,
                historyLimit,
            ),
            TransitionDisposition.APPLIED,
        )
    }

    /**
     * ERROR, CANCEL and KEEPALIVE pass in any non-terminal state. VANILLA, FAILED and CLOSED have
     * no ALLOWED_MESSAGES entry, so orEmpty makes every other type illegal there, and safe types
     * too in FAILED and CLOSED.
     */
    fun validateInbound(type: ClientMessageType) {
        if (type in CONNECTION_SAFE_TYPES && state !in TERMINAL_STATES) return
        if (type !in ALLOWED_MESSAGES[state].orEmpty()) {
            throw ProtocolException(ProtocolErrorCode.STATE_VIOLATION, "$type is not legal in connection state $state")
        }
    }

    /**
     * The when lists every event with no else branch, so a new ConnectionEvent must be placed here
     * before the code compiles.
     */
    private fun nextState(event: ConnectionEvent): ConnectionState =
        when (event) {
            // Reachable from any state except CLOSED, which advance already treated as a
            // duplicate.
            ConnectionEvent.CONNECTION_CLOSED -> ConnectionState.CLOSED
            ConnectionEvent.PROTOCOL_FAILURE -> ConnectionState.FAILED
            // Only FAILED may finish cleanup; from CLOSED it was a duplicate, from any other state
            // it throws.
            ConnectionEvent.CLEANUP_COMPLETE -> if (state == ConnectionState.FAILED) ConnectionState.CLOSED else illegalTransition(event)
            ConnectionEvent.TRUST_RECEIVED,
            ConnectionEvent.TRUST_RESOLVED,
            ConnectionEvent.HELLO_COMPLETE,
            ConnectionEvent.OFFER_VALIDATED,
            ConnectionEvent.PROFILE_UP_TO_DATE,
            ConnectionEvent.SYNC_COMPLETE,
            ConnectionEvent.ACTIVATION_CONFIRMED,
            ConnectionEvent.FINISH_WITHOUT_MODULO,
            ConnectionEvent.CONFIG_REENTERED ->
                TRANSITIONS[state to event] ?: illegalTransition(event)
        }

    private fun illegalTransition(event: ConnectionEvent): Nothing =
        throw ProtocolException(ProtocolErrorCode.STATE_VIOLATION, "Illegal connection transition $state + $event")

    /**
     * Data-class equality on both fields is what separates a harmless replay from an ID conflict.
     */
    data class EventRecord(val event: ConnectionEvent, val fingerprint: Digest)

    companion object {
        private val TERMINAL_STATES = setOf(ConnectionState.FAILED, ConnectionState.CLOSED)
        private val CONNECTION_SAFE_TYPES = setOf(ClientMessageType.ERROR, ClientMessageType.CANCEL, ClientMessageType.KEEPALIVE)
        // Example: OFFER with PROFILE_UP_TO_DATE goes straight to ACTIVE, skipping SYNC and
        // ACTIVATE; CONFIG_REENTERED from ACTIVE or VANILLA restarts at TRUST.
        private val TRANSITIONS =
            mapOf(
                (ConnectionState.IDLE to ConnectionEvent.TRUST_RECEIVED) to ConnectionState.TRUST,
                (ConnectionState.IDLE to ConnectionEvent.FINISH_WITHOUT_MODULO) to ConnectionState.VANILLA,
                (ConnectionState.TRUST to ConnectionEvent.TRUST_RESOLVED) to ConnectionState.HELLO,
                (ConnectionState.TRUST to ConnectionEvent.FINISH_WITHOUT_MODULO) to ConnectionState.VANILLA,
                (ConnectionState.HELLO to ConnectionEvent.HELLO_COMPLETE) to ConnectionState.OFFER,
                (ConnectionState.OFFER to ConnectionEvent.OFFER_VALIDATED) to ConnectionState.SYNC,
                (ConnectionState.OFFER to ConnectionEvent.PROFILE_UP_TO_DATE) to ConnectionState.ACTIVE,
                (ConnectionState.SYNC to ConnectionEvent.SYNC_COMPLETE) to ConnectionState.ACTIVATE,
                (ConnectionState.ACTIVATE to ConnectionEvent.ACTIVATION_CONFIRMED) to ConnectionState.ACTIVE,
                (ConnectionState.ACTIVE to ConnectionEvent.CONFIG_REENTERED) to ConnectionState.TRUST,
                (ConnectionState.VANILLA to ConnectionEvent.CONFIG_REENTERED) to ConnectionState.TRUST,
            )
        private val SYNC_MESSAGES =
            setOf(
                ClientMessageType.BLOB_CHUNK,
                ClientMessageType.BLOB_ACK,
                ClientMessageType.BLOB_COMMIT,
                ClientMessageType.BLOB_COMMIT_RESULT,
            )
        // States missing from this map accept no messages beyond the connection-safe types.
        private val ALLOWED_MESSAGES: Map<ConnectionState, Set<ClientMessageType>> =
            mapOf(
                ConnectionState.IDLE to setOf(ClientMessageType.TRUST_CHALLENGE),
                ConnectionState.TRUST to setOf(ClientMessageType.TRUST_CHALLENGE, ClientMessageType.TRUST_DECISION),
                ConnectionState.HELLO to setOf(ClientMessageType.HELLO_REQUEST, ClientMessageType.HELLO_RESPONSE),
                ConnectionState.OFFER to setOf(ClientMessageType.PROFILE_OFFER, ClientMessageType.PROFILE_INVENTORY, ClientMessageType.PROFILE_PLAN),
                ConnectionState.SYNC to SYNC_MESSAGES,
                ConnectionState.ACTIVATE to setOf(ClientMessageType.ACTIVATE_PROFILE, ClientMessageType.ACTIVATE_RESULT),
                ConnectionState.ACTIVE to setOf(ClientMessageType.CHANNEL_DATA, ClientMessageType.CHANNEL_MESSAGE),
            )

        @JvmStatic
        @JvmOverloads
        fun initial(historyLimit: Int = 256): ConnectionStateMachine {
            // Throws IllegalArgumentException for zero, negative or above 4096.
            require(historyLimit in 1..4_096) { "historyLimit must be bounded" }
            return ConnectionStateMachine(ConnectionState.IDLE, 0L, emptyMap(), historyLimit)
        }
    }
}
