/*
 * Groups a wire revision with frame-size and transfer-window limits.
 */
package dev.marrow.modulo.protocol.client

data class NegotiatedHello(
    val wireRevision: Int,
    val maximumFrameBytes: Int,
    val maximumTransferWindow: Int,
)
