/*
 * Holds one MOD0 client frame, and its init rejects any header value that does not fit its wire
 * width.
 */
package dev.marrow.modulo.protocol.client

import dev.marrow.modulo.protocol.Binary
import java.util.UUID

/** Parsed MOD0 client frame. */
data class ClientFrame(
    val wireMajor: Int,
    val messageType: ClientMessageType,
    val flags: Int,
    val sessionId: UUID,
    val streamId: Long,
    val sequence: Long,
    val payload: Binary
) {
    init {
        require(wireMajor in 0..0xffff) { "wireMajor must be a u16" }
        require(flags in 0..0xffff) { "flags must be a u16" }
        // Long holds the full u32 range up to 4294967295; negative values are rejected.
        require(streamId in 0..UInt.MAX_VALUE.toLong()) { "streamId must be a u32" }
        require(sequence in 0..UInt.MAX_VALUE.toLong()) { "sequence must be a u32" }
    }
}
