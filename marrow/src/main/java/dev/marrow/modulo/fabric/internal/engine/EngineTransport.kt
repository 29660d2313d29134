/*
 * Sends raw frame bytes to the peer, or ends the connection with a reason.
 */
package dev.marrow.modulo.fabric.internal.engine

internal interface EngineTransport {
    fun send(frame: ByteArray)

    fun disconnect(reason: String)
}
