package dev.marrow.modulo.client

/**
 * The client's connection facts.
 *
 * [serverIdentity] is an identity for the connected server.
 */
interface ClientConnection {

    /**
     * The string's format is not constrained by this interface.
     */
    val serverIdentity: String
}
