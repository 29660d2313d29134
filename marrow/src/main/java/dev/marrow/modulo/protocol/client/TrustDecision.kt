/*
 * Records a trust choice for a session, bound to a 32-byte server nonce, and rejects an accepted
 * decision that carries a rejection reason.
 */
package dev.marrow.modulo.protocol.client

import dev.marrow.modulo.protocol.Binary
import dev.marrow.modulo.protocol.ProtocolErrorCode
import dev.marrow.modulo.protocol.ProtocolException
import java.util.UUID

data class TrustDecision(
    val serverNonce: Binary,
    val sessionId: UUID,
    val choice: TrustChoice,
    val rejectionReason: String?,
) {
    init {
        // A wrong nonce size throws IllegalArgumentException through require, while the reason
        // check throws ProtocolException.
        require(serverNonce.size == 32) { "serverNonce must be 32 bytes" }
        if (choice == TrustChoice.ACCEPT && rejectionReason != null) {
            throw ProtocolException(
                ProtocolErrorCode.BAD_FRAME,
                "An accepted trust decision cannot carry a rejection reason",
            )
        }
    }
}
