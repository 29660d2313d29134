/*
 * Tracks a connection's handshake progress as an immutable value and checks incoming client
 * messages against it. advance either returns the same instance or a new one carrying the next
 * state and an extended event history. validateInbound reads only the current state and throws on
 * any message type that state does not allow. History entries, keyed by event UUID, let a
 * redelivered event be ignored while reuse of an ID for a different event is rejected, and the
 * oldest entry is dropped once historyLimit is reached. Callers start from initial, because the
 * constructor is private.
 */
package dev.marrow.modulo.protocol.state

import dev.marrow.modulo.protocol.Digest
import dev.marrow.modulo.protocol.ProtocolErrorCode
import dev.marrow.modulo.protocol.ProtocolException
import dev.marrow.modulo.protocol.client.ClientMessageType
import java.util.Collections
import java.util.UUID

/**
 * A bounded idempotent connection state machine. Event and fingerprint history
 * distinguish duplicate delivery from genuine idempotency reuse errors.
 */
class ConnectionStateMachine private constructor(
    val state: ConnectionState,
    processed: Map<UUID, EventRecord>,
    private val historyLimit: Int,
) {
    /**
     * Data class equality compares both fields, which is the exact test advance uses to tell a
     * harmless redelivery from a conflicting reuse.
     */
    data class EventRecord(
        val event: ConnectionEvent,
        val fingerprint: Digest,
    )

    /**
     * A read-only view, and advance never writes to it. Each step copies it into a fresh
     * LinkedHashMap, so insertion order, and with it eviction order, carries over.
     */
    private val processed: Map<UUID, EventRecord> = Collections.unmodifiableMap(processed)

    fun advance(
        eventId: UUID,
        event: ConnectionEvent,
        fingerprint: Digest,
    ): ConnectionStateMachine {
        /**
         * The ID check runs before the terminal no-ops, so a reused ID is judged even after close.
         * An ID already evicted from history counts as new.
         */
        val previous = processed[eventId]
        if (previous != null) {
            if (previous.event == event && previous.fingerprint == fingerprint) {
                return this
            }
            throw ProtocolException(
                ProtocolErrorCode.IDEMPOTENCY_CONFLICT,
                "Connection event ID was reused with different semantics",
            )
        }

        /**
         * These no-ops return this without recording eventId. For example, CONNECTION_CLOSED while
         * CLOSED leaves history unchanged, so that ID may later carry a different event without a
         * conflict.
         */
        if (
            (event == ConnectionEvent.CONNECTION_CLOSED && state == ConnectionState.CLOSED) ||
            (event == ConnectionEvent.PROTOCOL_FAILURE && state in TERMINAL_STATES) ||
            (event == ConnectionEvent.CLEANUP_COMPLETE && state == ConnectionState.CLOSED)
        ) {
            return this
        }

        /**
         * The next state is resolved first, so an illegal transition throws before any history
         * copy is built.
         */
        val nextState = nextState(event)
        val nextProcessed = LinkedHashMap(processed)
        /**
         * With limit 256 and 256 entries, the first-inserted entry is removed before the new one
         * is added, keeping the size at 256.
         */
        if (nextProcessed.size >= historyLimit) {
            val oldest = nextProcessed.entries.iterator()
            oldest.next()
            oldest.remove()
        }
        nextProcessed[eventId] = EventRecord(event = event, fingerprint = fingerprint)
        return ConnectionStateMachine(
            state = nextState,
            processed = nextProcessed,
            historyLimit = historyLimit,
        )
    }

    /**
     * Throws STATE_VIOLATION for an illegal type and returns normally otherwise.
     */
    fun validateInbound(type: ClientMessageType) {
        // Control messages are always legal, except once the connection is terminal.
        if ((type == ClientMessageType.ERROR ||
            type == ClientMessageType.CANCEL ||
            type == ClientMessageType.KEEPALIVE) &&
            state !in TERMINAL_STATES
        ) {
            return
        }

        // States missing from ALLOWED_MESSAGES get an empty set. FAILED and CLOSED reject every
        // type, control messages included. VANILLA accepts only ERROR, CANCEL and KEEPALIVE
        // through the check above.
        val allowed = ALLOWED_MESSAGES[state] ?: emptySet()
        if (type !in allowed) {
            throw ProtocolException(
                ProtocolErrorCode.STATE_VIOLATION,
                "$type is not legal in connection state $state",
            )
        }
    }

    private fun nextState(event: ConnectionEvent): ConnectionState {
        return when (event) {
            ConnectionEvent.CONNECTION_CLOSED -> ConnectionState.CLOSED
            // Every non-terminal state can fail. Terminal failure was no-oped
            // above, preserving the established terminal state.
            ConnectionEvent.PROTOCOL_FAILURE -> ConnectionState.FAILED
            // Cleanup only moves FAILED to CLOSED. CLOSED was already treated as a no-op, and
            // every other state throws.
            ConnectionEvent.CLEANUP_COMPLETE -> {
                if (state == ConnectionState.FAILED) {
                    ConnectionState.CLOSED
                } else {
                    illegalTransition(event)
                }
            }
            // These events go through the table. IDLE + TRUST_RECEIVED gives TRUST, while HELLO +
            // FINISH_WITHOUT_MODULO has no entry and throws.
            ConnectionEvent.TRUST_RECEIVED,
            ConnectionEvent.TRUST_RESOLVED,
            ConnectionEvent.HELLO_COMPLETE,
            ConnectionEvent.OFFER_VALIDATED,
            ConnectionEvent.PROFILE_UP_TO_DATE,
            ConnectionEvent.SYNC_COMPLETE,
            ConnectionEvent.ACTIVATION_CONFIRMED,
            ConnectionEvent.FINISH_WITHOUT_MODULO,
            ConnectionEvent.CONFIG_REENTERED,
            -> TRANSITIONS[state to event] ?: illegalTransition(event)
        }
    }

    /**
     * The Nothing return type lets this call stand as a value inside the when branches.
     */
    private fun illegalTransition(event: ConnectionEvent): Nothing {
        throw ProtocolException(
            ProtocolErrorCode.STATE_VIOLATION,
            "Illegal connection transition $state + $event",
        )
    }

    companion object {
        /**
         * Used both to treat PROTOCOL_FAILURE as a no-op and to block control messages once the
         * connection has ended.
         */
        private val TERMINAL_STATES = setOf(ConnectionState.FAILED, ConnectionState.CLOSED)

        /**
         * Each handshake state has a single forward edge, plus a VANILLA exit from IDLE or TRUST.
         * CONFIG_REENTERED loops ACTIVE or VANILLA back to TRUST.
         */
        private val TRANSITIONS: Map<Pair<ConnectionState, ConnectionEvent>, ConnectionState> = mapOf(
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

        private val SYNC_MESSAGES: Set<ClientMessageType> = setOf(
            ClientMessageType.BLOB_CHUNK,
            ClientMessageType.BLOB_ACK,
            ClientMessageType.BLOB_COMMIT,
            ClientMessageType.BLOB_COMMIT_RESULT,
        )

        private val ALLOWED_MESSAGES: Map<ConnectionState, Set<ClientMessageType>> = mapOf(
            ConnectionState.IDLE to setOf(ClientMessageType.TRUST_CHALLENGE),
            ConnectionState.TRUST to setOf(
                ClientMessageType.TRUST_CHALLENGE,
                ClientMessageType.TRUST_DECISION,
            ),
            ConnectionState.HELLO to setOf(
                ClientMessageType.HELLO_REQUEST,
                ClientMessageType.HELLO_RESPONSE,
            ),
            ConnectionState.OFFER to setOf(
                ClientMessageType.PROFILE_OFFER,
                ClientMessageType.PROFILE_INVENTORY,
                ClientMessageType.PROFILE_PLAN,
            ),
            ConnectionState.SYNC to SYNC_MESSAGES,
            ConnectionState.ACTIVATE to setOf(
                ClientMessageType.ACTIVATE_PROFILE,
                ClientMessageType.ACTIVATE_RESULT,
            ),
            ConnectionState.ACTIVE to setOf(
                ClientMessageType.CHANNEL_DATA,
                ClientMessageType.CHANNEL_MESSAGE,
            ),
        )

        @JvmStatic
        @JvmOverloads
        fun initial(historyLimit: Int = 256): ConnectionStateMachine {
            // Rejects 0 or negative values and anything above 4096, so every instance has room for
            // at least one history entry.
            require(historyLimit in 1..4096) { "historyLimit must be bounded" }
            return ConnectionStateMachine(
                state = ConnectionState.IDLE,
                processed = emptyMap(),
                historyLimit = historyLimit,
            )
        }
    }
}
