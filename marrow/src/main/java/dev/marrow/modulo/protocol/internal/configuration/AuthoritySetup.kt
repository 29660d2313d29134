/*
 * Holds one authority-side session's fixed inputs: identity values, catalog generation and
 * fingerprint, offer, hello request, millisecond timing limits and guidance text.
 */
package dev.marrow.modulo.protocol.internal.configuration

import dev.marrow.modulo.protocol.Binary
import dev.marrow.modulo.protocol.Digest
import dev.marrow.modulo.protocol.client.HelloRequest
import dev.marrow.modulo.protocol.client.SyncProfileOffer
import java.util.UUID

/**
 * All fields are vals, so a setup is fixed once built; only the timing and guidance fields have
 * defaults.
 */
internal data class AuthoritySetup(
    val sessionId: UUID,
    val serverNonce: Binary,
    val displayName: String,
    val catalogGeneration: Long,
    val generationFingerprint: Digest,
    val offerId: UUID,
    val offer: SyncProfileOffer,
    val helloRequest: HelloRequest,
    val handshakeGraceMillis: Long = 3000,
    val trustDeadlineMillis: Long = 125000,
    val stepDeadlineMillis: Long = 30000,
    val challengeResendMillis: Long = 750,
    val installGuidance: String = "This server requires the modulo Fabric loader; install it before reconnecting"
)
