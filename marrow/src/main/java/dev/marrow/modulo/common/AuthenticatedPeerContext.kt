package dev.marrow.modulo.common

import java.util.UUID

/**
 * Peer context carrying player and session identity.
 */
interface AuthenticatedPeerContext : PeerContext {
    /** Player identity of the peer. */
    val playerId: UUID

    /** Connection identity, bound at activation. */
    val sessionId: UUID get() =
        throw UnsupportedOperationException("The peer session id binds at activation")
}
