/*
 * Tracks sender-side credit for a chunked blob transfer as an immutable value, where each
 * reservation or acknowledgement yields a new state, or the same instance when nothing changes.
 * tryReserve moves a chunk into the outstanding set while the window has room. acknowledge
 * advances the cumulative count, rebuilds the selective set from a bitmap that starts at the new
 * contiguous end, and drops covered chunks from outstanding, which frees credit. Every instance,
 * including those built by next, passes the init checks, so invariants hold after each transition.
 */
package dev.marrow.modulo.protocol.transfer

import dev.marrow.modulo.protocol.ProtocolErrorCode
import dev.marrow.modulo.protocol.ProtocolException

/**
 * Pure sender-side chunk credit for blob streaming.
 *
 * The transfer bytes never enter this type. Callers reserve an in-range
 * chunk index before sending that chunk, then release credit only through
 * the remote acknowledgement state.
 */
public class BlobSendWindowState private constructor(
    public val maximumWindow: Int,
    public val chunkCount: Int,
    public val startChunk: Int,
    public val contiguousAcknowledgedCount: Int,
    private val outstanding: Set<Int>,
    private val selectiveAcknowledged: Set<Int>,
) {
    /**
     * Starts with nothing outstanding or acknowledged; startChunk lets a transfer begin mid-blob,
     * and startChunk equal to chunkCount gives an empty session that is already fully
     * acknowledged.
     */
    public constructor(
        maximumWindow: Int,
        chunkCount: Int,
        startChunk: Int = 0,
    ) : this(maximumWindow, chunkCount, startChunk, 0, emptySet(), emptySet())

    init {
        if (maximumWindow !in 1..32) {
            throw ProtocolException(ProtocolErrorCode.LIMIT_EXCEEDED, "Client send window must be in 1..32")
        }
        if (chunkCount <= 0) {
            throw ProtocolException(ProtocolErrorCode.PROFILE_INVALID, "Blob chunk count must be positive")
        }
        if (startChunk !in 0..chunkCount) {
            throw ProtocolException(ProtocolErrorCode.PROFILE_INVALID, "Blob start chunk is outside transfer geometry")
        }
        // Only the three constructor arguments above raise ProtocolException; the remaining fields
        // are set only through next, so a failure here throws IllegalStateException.
        // contiguousAcknowledgedCount counts from startChunk, not from zero.
        check(contiguousAcknowledgedCount in 0..sessionChunkCount) {
            "Contiguous acknowledgement is outside transfer geometry"
        }
        check(outstanding.size <= maximumWindow) {
            "Outstanding blob window exceeds its negotiated bound"
        }
        check(selectiveAcknowledged.size <= SELECTIVE_CHUNK_LIMIT) {
            "Selective acknowledgement state exceeds its wire bound"
        }
        check(outstanding.none(selectiveAcknowledged::contains)) {
            "A chunk cannot be both outstanding and acknowledged"
        }
        // contiguousEnd is the absolute index of the first chunk not covered by the cumulative
        // count; with startChunk 10 and 3 acknowledged it is 13, so outstanding chunks must be 13
        // or higher.
        check(outstanding.all { it < chunkCount && contiguousEnd <= it }) {
            "Outstanding chunk is outside live transfer geometry"
        }
        check(
            selectiveAcknowledged.all {
                // Selective entries must fit in the 256-chunk bitmap that begins at contiguousEnd.
                it < chunkCount &&
                    contiguousEnd <= it &&
                    it - contiguousEnd < SELECTIVE_CHUNK_LIMIT
            },
        ) { "Selective acknowledgement is outside its bounded window" }
    }

    public val outstandingCount: Int get() = outstanding.size

    public val acknowledgedCount: Int
        get() = contiguousAcknowledgedCount + selectiveAcknowledged.size

    /**
     * acknowledgedCount never counts a chunk twice because selective entries all lie at or beyond
     * contiguousEnd.
     */
    public val fullyAcknowledged: Boolean get() = acknowledgedCount == sessionChunkCount

    private val sessionChunkCount: Int get() = chunkCount - startChunk

    private val contiguousEnd: Int get() = startChunk + contiguousAcknowledgedCount

    /**
     * Throws for an index outside the session or already acknowledged; returns this for a chunk
     * already outstanding (a resend costs no credit), null when the window is full, otherwise a
     * new state. With window 2 and {5, 6} outstanding, reserving 7 gives null until an
     * acknowledgement frees a slot.
     */
    public fun tryReserve(chunkIndex: Int): BlobSendWindowState? {
        if (!(chunkIndex < chunkCount && startChunk <= chunkIndex)) {
            throw ProtocolException(ProtocolErrorCode.BAD_FRAME, "Chunk index is outside transfer geometry")
        }
        if (chunkIndex < contiguousEnd || chunkIndex in selectiveAcknowledged) {
            throw ProtocolException(ProtocolErrorCode.STATE_VIOLATION, "Chunk was already acknowledged")
        }
        if (chunkIndex in outstanding) return this
        if (outstandingCount >= maximumWindow) return null
        return next(outstanding = outstanding + chunkIndex)
    }

    /**
     * Applies a cumulative acknowledgement plus a bitmap of the chunks that
     * follow the new contiguous end.
     * Regressions, selective shrinking, out-of-geometry bits, or unsent chunks are protocol errors.
     */
    public fun acknowledge(contiguousCount: Long, selectiveBitmap: ByteArray): BlobSendWindowState {
        // contiguousCount is relative to startChunk; the upper bound check below also keeps the
        // later toInt from truncating.
        if (contiguousCount < contiguousAcknowledgedCount) {
            throw ProtocolException(ProtocolErrorCode.STATE_VIOLATION, "Blob acknowledgement moved backwards")
        }
        if (contiguousCount > sessionChunkCount) {
            throw ProtocolException(ProtocolErrorCode.BAD_FRAME, "Acknowledgement is outside transfer geometry")
        }
        if (selectiveBitmap.size > SELECTIVE_BITMAP_BYTES) {
            throw ProtocolException(ProtocolErrorCode.STATE_VIOLATION, "Blob acknowledgement bitmap is oversized")
        }
        val nextContiguous = contiguousCount.toInt()
        val nextContiguousEnd = startChunk + nextContiguous
        val bitmapBits = selectiveBitmap.size * 8
        // With 10 session chunks and nextContiguous 8, only relative bits 0 and 1 name real
        // chunks; any higher set bit is rejected.
        repeat(bitmapBits) { relative ->
            if (bitIsSet(selectiveBitmap, relative) && relative >= sessionChunkCount - nextContiguous) {
                throw ProtocolException(
                    ProtocolErrorCode.BAD_FRAME,
                    "Acknowledgement bitmap names a chunk outside transfer geometry",
                )
            }
        }
        // Selective acknowledgements cannot be withdrawn: each earlier one at or beyond the new
        // contiguous end must be set again in this bitmap, while those below it are absorbed by
        // the cumulative count.
        for (previous in selectiveAcknowledged) {
            if (previous < nextContiguousEnd) continue
            val relative = previous - nextContiguousEnd
            if (!(relative in 0 until bitmapBits && bitIsSet(selectiveBitmap, relative))) {
                throw ProtocolException(
                    ProtocolErrorCode.STATE_VIOLATION,
                    "Previously selective acknowledgement disappeared",
                )
            }
        }
        val newlyContiguous = nextContiguousEnd - contiguousEnd
        // Quick size bound before the per-index scan: every chunk newly covered by the cumulative
        // count must have been outstanding or selectively acknowledged.
        if (newlyContiguous > outstanding.size + selectiveAcknowledged.size) {
            throw ProtocolException(ProtocolErrorCode.BAD_FRAME, "Acknowledgement names an unsent chunk")
        }
        repeat(newlyContiguous) { offset ->
            val index = contiguousEnd + offset
            if (index !in outstanding && index !in selectiveAcknowledged) {
                throw ProtocolException(ProtocolErrorCode.BAD_FRAME, "Acknowledgement names an unsent chunk")
            }
        }

        // The selective set is rebuilt from the bitmap alone, using absolute index
        // nextContiguousEnd + relative; re-sent bits for chunks already selective are accepted.
        val nextSelective = LinkedHashSet<Int>()
        repeat(bitmapBits) { relative ->
            if (!bitIsSet(selectiveBitmap, relative)) return@repeat
            val index = nextContiguousEnd + relative
            if (index !in outstanding && index !in selectiveAcknowledged) {
                throw ProtocolException(ProtocolErrorCode.BAD_FRAME, "Acknowledgement names an unsent chunk")
            }
            nextSelective += index
        }
        // Keeps only chunks still beyond the contiguous end and not newly selective; the dropped
        // ones return their window credit.
        val nextOutstanding = outstanding.filterTo(LinkedHashSet()) {
            it >= nextContiguousEnd && it !in nextSelective
        }
        // A repeated or no-op acknowledgement returns the same instance, so callers can detect no
        // change by identity.
        if (
            nextContiguous == contiguousAcknowledgedCount &&
            nextOutstanding == outstanding &&
            nextSelective == selectiveAcknowledged
        )
            return this
        return next(
            contiguousAcknowledgedCount = nextContiguous,
            outstanding = nextOutstanding,
            selectiveAcknowledged = nextSelective,
        )
    }

    /**
     * Set fields compare by content, so insertion order in the LinkedHashSets does not affect
     * equality or hashCode.
     */
    override fun equals(other: Any?): Boolean =
        other is BlobSendWindowState &&
            maximumWindow == other.maximumWindow &&
            chunkCount == other.chunkCount &&
            startChunk == other.startChunk &&
            contiguousAcknowledgedCount == other.contiguousAcknowledgedCount &&
            outstanding == other.outstanding &&
            selectiveAcknowledged == other.selectiveAcknowledged

    override fun hashCode(): Int {
        var result = maximumWindow
        result = 31 * result + chunkCount
        result = 31 * result + startChunk
        result = 31 * result + contiguousAcknowledgedCount
        result = 31 * result + outstanding.hashCode()
        result = 31 * result + selectiveAcknowledged.hashCode()
        return result
    }

    /**
     * Reports set sizes rather than contents.
     */
    override fun toString(): String =
        "BlobSendWindowState(maximumWindow=$maximumWindow, chunkCount=$chunkCount, " +
            "startChunk=$startChunk, contiguousAcknowledgedCount=$contiguousAcknowledgedCount, " +
            "outstandingCount=$outstandingCount, selectiveAcknowledgedCount=${selectiveAcknowledged.size})"

    /**
     * Copies the fixed geometry and replaces only the acknowledgement fields; the primary
     * constructor reruns every init check on the result.
     */
    private fun next(
        contiguousAcknowledgedCount: Int = this.contiguousAcknowledgedCount,
        outstanding: Set<Int> = this.outstanding,
        selectiveAcknowledged: Set<Int> = this.selectiveAcknowledged,
    ): BlobSendWindowState =
        BlobSendWindowState(
            maximumWindow = maximumWindow,
            chunkCount = chunkCount,
            startChunk = startChunk,
            contiguousAcknowledgedCount = contiguousAcknowledgedCount,
            outstanding = outstanding,
            selectiveAcknowledged = selectiveAcknowledged,
        )

    private companion object {
        public const val SELECTIVE_CHUNK_LIMIT: Int = 256
        // 256 chunks / 8 bits gives a 32-byte bitmap; relative 10 reads byte 10 ushr 3 = 1 with
        // mask 1 shl (10 and 7) = 4.
        public const val SELECTIVE_BITMAP_BYTES: Int = SELECTIVE_CHUNK_LIMIT / Byte.SIZE_BITS

        // Bits are read least-significant first within each byte.
        public fun bitIsSet(bitmap: ByteArray, relative: Int): Boolean =
            bitmap[relative ushr 3].toInt() and (1 shl (relative and 7)) != 0
    }
}
