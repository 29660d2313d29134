/*
 * Lists the phases a connection can be in, including terminal ones.
 */
package dev.marrow.modulo.protocol.state

enum class ConnectionState {
    IDLE,
    VANILLA,
    TRUST,
    HELLO,
    OFFER,
    SYNC,
    ACTIVATE,
    ACTIVE,
    FAILED,
    CLOSED,
}
