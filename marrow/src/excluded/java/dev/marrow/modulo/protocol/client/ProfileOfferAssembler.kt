/*
 * Rebuilds one profile offer from indexed segments that share a header of offer id, segment count,
 * total length and digest, fixed by the first segment accepted. Each accept call stores a new
 * segment, answers identical resends as duplicates and throws on conflicts. When every index has
 * arrived, the parts are joined in index order and checked against the SHA-256 digest. The result
 * is kept for later resends until cancel clears all state for a new offer.
 */
package dev.marrow.modulo.protocol.client

import dev.marrow.modulo.protocol.Binary
import dev.marrow.modulo.protocol.Digest
import dev.marrow.modulo.protocol.ProtocolErrorCode
import dev.marrow.modulo.protocol.ProtocolException
import java.security.MessageDigest
import java.util.UUID

class ProfileOfferAssembler {
    private var offerId: UUID? = null
    private var segmentCount = 0
    private var totalLength = 0
    private var logicalDigest: Digest? = null
    private val segments = HashMap<Int, Binary>()
    private var acceptedBytes = 0
    private var completed: Binary? = null

    /**
     * After completion, a resend with a matching header and bytes equal to those stored at its
     * index returns Duplicate; anything else throws.
     */
    @Synchronized
    fun accept(segment: ProfileOfferSegment): SegmentAcceptance {
        completed?.let {
            val existing = segments[segment.segmentIndex]
            return if (matchesHeader(segment) && existing == segment.bytes) {
                SegmentAcceptance.Duplicate
            } else {
                throw ProtocolException(ProtocolErrorCode.PROFILE_INVALID, "Offer changed after assembly completed")
            }
        }

        // The first segment after construction or cancel fixes the header, and later segments must
        // match it exactly.
        if (offerId == null) initialize(segment) else validateHeader(segment)
        val existing = segments[segment.segmentIndex]
        if (existing != null) {
            if (existing == segment.bytes) return SegmentAcceptance.Duplicate
            throw ProtocolException(
                ProtocolErrorCode.PROFILE_INVALID,
                "Conflicting duplicate profile segment ${segment.segmentIndex}",
            )
        }
        // The sum is taken as a Long so it cannot overflow; with totalLength 1000 and 600 already
        // accepted, a 500-byte segment makes 1100 and is rejected before it is stored.
        val nextAccepted = acceptedBytes.toLong() + segment.bytes.size
        if (nextAccepted > totalLength || nextAccepted > 1048576L) {
            throw ProtocolException(ProtocolErrorCode.LIMIT_EXCEEDED, "Profile segments exceed declared logical length")
        }
        segments[segment.segmentIndex] = segment.bytes
        acceptedBytes = nextAccepted.toInt()

        // Keys are unique indices within 0 until segmentCount, so reaching segmentCount entries
        // means every index is present.
        if (segments.size != segmentCount) return SegmentAcceptance.Accepted
        // The segments may still sum short of the total; for example, 300 and 400 bytes against a
        // declared 1000 fail here.
        if (acceptedBytes != totalLength) {
            throw ProtocolException(
                ProtocolErrorCode.PROFILE_INVALID,
                "Profile segment lengths total $acceptedBytes, declared $totalLength",
            )
        }

        val assembled = ByteArray(totalLength)
        var offset = 0
        for (index in 0 until segmentCount) {
            val bytes = segments[index]
                ?: throw ProtocolException(ProtocolErrorCode.PROFILE_INVALID, "Missing profile segment $index")
            // copyInto returns the end of the copied range, which becomes the next write offset.
            offset = bytes.copyInto(assembled, offset)
        }
        val actual = MessageDigest.getInstance("SHA-256").digest(assembled)
        if (!MessageDigest.isEqual(actual, logicalDigest!!.toByteArray())) {
            // The rejected buffer is zeroed before it is discarded.
            assembled.fill(0)
            throw ProtocolException(ProtocolErrorCode.DIGEST_MISMATCH, "Profile logical digest mismatch")
        }
        completed = Binary.takeOwnership(assembled)
        return SegmentAcceptance.Complete(completed!!)
    }

    @Synchronized
    fun cancel() {
        segments.clear()
        completed = null
        offerId = null
        segmentCount = 0
        totalLength = 0
        logicalDigest = null
        acceptedBytes = 0
    }

    private fun initialize(segment: ProfileOfferSegment) {
        offerId = segment.offerId
        segmentCount = segment.segmentCount
        totalLength = segment.totalLogicalLength
        logicalDigest = segment.logicalDigest
    }

    private fun validateHeader(segment: ProfileOfferSegment) {
        if (!matchesHeader(segment)) {
            throw ProtocolException(
                ProtocolErrorCode.PROFILE_INVALID,
                "Profile segment changed offer identity, count, total, or digest",
            )
        }
    }

    private fun matchesHeader(segment: ProfileOfferSegment): Boolean =
        segment.offerId == offerId &&
            segment.segmentCount == segmentCount &&
            segment.totalLogicalLength == totalLength &&
            segment.logicalDigest == logicalDigest
}
