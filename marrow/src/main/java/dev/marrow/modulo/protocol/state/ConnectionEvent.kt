/*
 * Names the events that drive a connection through its handshake, sync, activation, failure and
 * close.
 */
package dev.marrow.modulo.protocol.state

enum class ConnectionEvent {
    TRUST_RECEIVED,
    TRUST_RESOLVED,
    HELLO_COMPLETE,
    OFFER_VALIDATED,
    PROFILE_UP_TO_DATE,
    SYNC_COMPLETE,
    ACTIVATION_CONFIRMED,
    FINISH_WITHOUT_MODULO,
    CONFIG_REENTERED,
    PROTOCOL_FAILURE,
    CONNECTION_CLOSED,
    CLEANUP_COMPLETE,
}
