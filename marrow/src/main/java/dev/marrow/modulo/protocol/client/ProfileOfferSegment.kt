/*
 * Describes one segment of a profile offer, and its constructor rejects header values outside the
 * ranges the assembler relies on.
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
    val bytes: Binary
) {
    init {
        if (segmentCount !in 1..65535) throw ProtocolException(ProtocolErrorCode.LIMIT_EXCEEDED, "segmentCount is outside u16")
        // The index must be below segmentCount, so a count of 3 allows only 0, 1 and 2; the
        // assembler depends on this to find each segment.
        if (segmentIndex !in 0..<segmentCount) throw ProtocolException(ProtocolErrorCode.PROFILE_INVALID, "segmentIndex is out of range")
        if (totalLogicalLength < 1) throw ProtocolException(ProtocolErrorCode.PROFILE_INVALID, "totalLogicalLength must be positive")
        // One segment may hold the whole logical length but never more.
        if (bytes.size > totalLogicalLength)
            throw ProtocolException(ProtocolErrorCode.PROFILE_INVALID, "segment exceeds total logical length")
    }
}
