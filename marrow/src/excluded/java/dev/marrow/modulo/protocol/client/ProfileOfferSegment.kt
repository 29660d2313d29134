/*
 * Carries one segment of a profile offer together with the offer-wide header that the assembler
 * checks for consistency, and rejects out-of-range fields when it is constructed.
 */
package dev.marrow.modulo.protocol.client

import dev.marrow.modulo.protocol.Binary
import dev.marrow.modulo.protocol.Digest
import dev.marrow.modulo.protocol.ProtocolErrorCode
import dev.marrow.modulo.protocol.ProtocolException
import java.util.UUID

data class ProfileOfferSegment(
    val offerId: UUID,
    val segmentIndex: Int,
    val segmentCount: Int,
    val totalLogicalLength: Int,
    val logicalDigest: Digest,
    val bytes: Binary,
) {
    init {
        // Valid counts run from 1 to 64, so segment indices run from 0 to at most 63.
        if (segmentCount !in 1..64) {
            throw ProtocolException(ProtocolErrorCode.LIMIT_EXCEEDED, "segmentCount exceeds the profile limit")
        }
        if (segmentIndex !in 0 until segmentCount) {
            throw ProtocolException(ProtocolErrorCode.PROFILE_INVALID, "segmentIndex is out of range")
        }
        if (totalLogicalLength !in 1..1048576) {
            throw ProtocolException(ProtocolErrorCode.LIMIT_EXCEEDED, "totalLogicalLength exceeds the profile limit")
        }
        // One segment may hold the whole offer, as when segmentCount is 1.
        if (bytes.size > totalLogicalLength) {
            throw ProtocolException(ProtocolErrorCode.PROFILE_INVALID, "segment exceeds total logical length")
        }
    }
}
