/*
 * Holds the two fixed channel name strings, one labelled proxy and one server.
 */
package dev.marrow.modulo.protocol

object AuthorityChannels {
    const val PROXY = "modulo:proxy"
    const val SERVER = "modulo:server"
}
