/*
 * Reassembles one profile offer from numbered segments into a single byte buffer and checks it
 * against the SHA-256 digest that every segment carries. The first segment accepted sets the offer
 * id, segment count, total length and digest, and each later segment must repeat them exactly. The
 * synchronized accept returns Accepted, Duplicate or Complete, or throws on a conflict. After
 * completion, only exact replays of stored segments are tolerated.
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
    private var acceptedBytes = 0
    private var completed: Binary? = null
    private val segments = HashMap<Int, Binary>()

    @Synchronized
    fun accept(segment: ProfileOfferSegment): SegmentAcceptance {
        // Once assembly is complete, a segment counts as a Duplicate only if its header matches
        // and its bytes equal the stored segment at that index; anything else is treated as a
        // changed offer.
        completed?.let {
            val duplicate = segments[segment.segmentIndex] == segment.bytes
            if (!matchesHeader(segment) || !duplicate)
                throw ProtocolException(ProtocolErrorCode.PROFILE_INVALID, "Offer changed after assembly completed")
            return SegmentAcceptance.Duplicate
        }
        // The first segment seen sets the header for every later call on this assembler.
        if (offerId == null) initialize(segment) else validateHeader(segment)
        val previous = segments[segment.segmentIndex]
        if (previous != null) {
            if (previous == segment.bytes) return SegmentAcceptance.Duplicate
            throw ProtocolException(ProtocolErrorCode.PROFILE_INVALID, "Conflicting duplicate profile segment ${segment.segmentIndex}")
        }
        // Summed as Long so a large segment cannot overflow Int; e.g. 900 bytes accepted plus 200
        // more against a declared 1000 gives 1100, which is rejected before storing.
        val nextSize = acceptedBytes.toLong() + segment.bytes.size
        if (nextSize > totalLength)
            throw ProtocolException(ProtocolErrorCode.LIMIT_EXCEEDED, "Profile segments exceed declared logical length")
        segments[segment.segmentIndex] = segment.bytes
        acceptedBytes = nextSize.toInt()
        // Completion is decided by segment count alone, and only then must the byte total equal
        // the declared length exactly.
        if (segments.size != segmentCount) return SegmentAcceptance.Accepted
        if (acceptedBytes != totalLength)
            throw ProtocolException(ProtocolErrorCode.PROFILE_INVALID, "Profile segment lengths total $acceptedBytes, declared $totalLength")

        val assembled = ByteArray(totalLength)
        var offset = 0
        // copyInto returns the end offset, so segments are laid down back to back in index order.
        repeat(segmentCount) { index ->
            val bytes = segments[index] ?: throw ProtocolException(ProtocolErrorCode.PROFILE_INVALID, "Missing profile segment $index")
            offset = bytes.copyInto(assembled, offset)
        }
        val calculated = MessageDigest.getInstance("SHA-256").digest(assembled)
        // Compared with MessageDigest.isEqual; on a mismatch the assembled buffer is zeroed before
        // throwing.
        if (!MessageDigest.isEqual(calculated, logicalDigest!!.toByteArray())) {
            assembled.fill(0)
            throw ProtocolException(ProtocolErrorCode.DIGEST_MISMATCH, "Profile logical digest mismatch")
        }
        // Kept as the completed result so later replays can be checked against the stored
        // segments.
        completed = Binary.takeOwnership(assembled)
        return SegmentAcceptance.Complete(completed!!)
    }

    private fun initialize(segment: ProfileOfferSegment) {
        offerId = segment.offerId
        segmentCount = segment.segmentCount
        totalLength = segment.totalLogicalLength
        logicalDigest = segment.logicalDigest
    }

    private fun validateHeader(segment: ProfileOfferSegment) {
        if (!matchesHeader(segment)) {
            throw ProtocolException(ProtocolErrorCode.PROFILE_INVALID, "Profile segment changed offer identity, count, total, or digest")
        }
    }

    private fun matchesHeader(segment: ProfileOfferSegment): Boolean =
        segment.offerId == offerId &&
            segment.segmentCount == segmentCount &&
            segment.totalLogicalLength == totalLength &&
            segment.logicalDigest == logicalDigest
}
