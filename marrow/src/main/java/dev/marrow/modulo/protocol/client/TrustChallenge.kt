/*
 * Carries a server's trust challenge and rejects, at construction, a nonce that is not 32 bytes or
 * a deadline out of range.
 */
package dev.marrow.modulo.protocol.client

import dev.marrow.modulo.protocol.Binary
import dev.marrow.modulo.protocol.Digest
import java.util.UUID

data class TrustChallenge(
    val serverNonce: Binary,
    val proposedSessionId: UUID,
    val displayName: String,
    val catalogGeneration: Long,
    val generationFingerprint: Digest,
    val deadlineMillis: Long,
) {
    init {
        require(serverNonce.size == 32) { "serverNonce must be 32 bytes" }
        // The range is 0 to 4294967295, so the value fits an unsigned 32-bit field.
        require(deadlineMillis in 0..UInt.MAX_VALUE.toLong()) { "deadlineMillis must be a u32" }
    }
}
