/*
 * Immutable sender-side bookkeeping for a chunked blob transfer. It records which chunks are in
 * flight, how many from startChunk are acknowledged in order, and which later chunks are
 * acknowledged out of order. tryReserve admits chunks up to the window bound. acknowledge checks a
 * contiguous count plus a selective bitmap against what was sent and folds them into a new state.
 * Each operation returns either this or a fresh instance built through next, whose init block
 * rechecks every invariant.
 */
package dev.marrow.modulo.protocol.transfer

import dev.marrow.modulo.protocol.ProtocolErrorCode
import dev.marrow.modulo.protocol.ProtocolException

/**
 * This full constructor is private and reached only through next, so every derived state passes
 * the init checks.
 */
class BlobSendWindowState private constructor(
    val maximumWindow: Int,
    val chunkCount: Int,
    val startChunk: Int,
    val contiguousAcknowledgedCount: Int,
    private val outstanding: Set<Int>,
    private val selectiveAcknowledged: Set<Int>,
) {
    constructor(
        maximumWindow: Int,
        chunkCount: Int,
        startChunk: Int = 0,
    ) : this(maximumWindow, chunkCount, startChunk, 0, emptySet(), emptySet())

    val outstandingCount: Int get() = outstanding.size
    val selectiveAcknowledgedCount: Int get() = selectiveAcknowledged.size
    /**
     * The two counts never overlap, because init keeps selective indices at or past contiguousEnd.
     */
    val acknowledgedCount: Int get() = contiguousAcknowledgedCount + selectiveAcknowledged.size
    val fullyAcknowledged: Boolean get() = acknowledgedCount == sessionChunkCount

    /**
     * Chunks below startChunk are outside this session; e.g. chunkCount 10 and startChunk 4 leave
     * 6 chunks to acknowledge, and contiguousEnd is 4 plus the contiguous count.
     */
    private val sessionChunkCount: Int get() = chunkCount - startChunk
    private val contiguousEnd: Int get() = startChunk + contiguousAcknowledgedCount

    /**
     * Bad caller geometry raises ProtocolException, while the check calls guard internal
     * consistency and throw IllegalStateException.
     */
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
        check(contiguousAcknowledgedCount in 0..sessionChunkCount) {
            "Contiguous acknowledgement is outside transfer geometry"
        }
        check(outstanding.size <= maximumWindow) { "Outstanding blob window exceeds its negotiated bound" }
        check(selectiveAcknowledged.size <= SELECTIVE_CHUNK_LIMIT) {
            "Selective acknowledgement state exceeds its wire bound"
        }
        check(outstanding.intersect(selectiveAcknowledged).isEmpty()) {
            "A chunk cannot be both outstanding and acknowledged"
        }
        check(outstanding.all { it < chunkCount && contiguousEnd <= it }) {
            "Outstanding chunk is outside live transfer geometry"
        }
        // Selective indices must sit fewer than 256 past contiguousEnd, the span the 32-byte
        // bitmap can name.
        check(
            selectiveAcknowledged.all { it < chunkCount && contiguousEnd <= it && it - contiguousEnd < 256 },
        ) {
            "Selective acknowledgement is outside its bounded window"
        }
    }

    /**
     * Returns this if the chunk is already in flight, null if the window is full, or otherwise a
     * state with the chunk added.
     */
    fun tryReserve(chunkIndex: Int): BlobSendWindowState? {
        if (!(chunkIndex < chunkCount && startChunk <= chunkIndex)) {
            throw ProtocolException(ProtocolErrorCode.BAD_FRAME, "Chunk index is outside transfer geometry")
        }
        if (!(chunkIndex >= contiguousEnd && chunkIndex !in selectiveAcknowledged)) {
            throw ProtocolException(ProtocolErrorCode.STATE_VIOLATION, "Chunk was already acknowledged")
        }

        // Reserving an in-flight chunk again takes no extra slot.
        if (chunkIndex in outstanding) return this
        if (outstanding.size >= maximumWindow) return null
        return next(outstanding = outstanding + chunkIndex)
    }

    /**
     * Nothing is built until every check passes: the count moves forward and stays in range, the
     * bitmap is sized and bounded, no selective ack is dropped, and each newly acknowledged chunk
     * was reserved or selectively acked.
     */
    fun acknowledge(contiguousCount: Long, selectiveBitmap: ByteArray): BlobSendWindowState {
        if (contiguousCount < contiguousAcknowledgedCount) {
            throw ProtocolException(ProtocolErrorCode.STATE_VIOLATION, "Blob acknowledgement moved backwards")
        }
        if (contiguousCount > sessionChunkCount) {
            throw ProtocolException(ProtocolErrorCode.BAD_FRAME, "Acknowledgement is outside transfer geometry")
        }
        if (selectiveBitmap.size > SELECTIVE_BITMAP_BYTES) {
            throw ProtocolException(ProtocolErrorCode.STATE_VIOLATION, "Blob acknowledgement bitmap is oversized")
        }

        // toInt cannot overflow, because the count was just bounded by sessionChunkCount.
        val nextContiguous = contiguousCount.toInt()
        val nextContiguousEnd = startChunk + nextContiguous
        val bitmapBits = selectiveBitmap.size * 8
        // Bitmap positions are relative to the new contiguous end.
        for (relative in 0 until bitmapBits) {
            // Example: sessionChunkCount 6 and nextContiguous 4 leave 2 chunks, so only bits 0 and
            // 1 may be set.
            if (bitIsSet(selectiveBitmap, relative) && relative >= sessionChunkCount - nextContiguous) {
                throw ProtocolException(
                    ProtocolErrorCode.BAD_FRAME,
                    "Acknowledgement bitmap names a chunk outside transfer geometry",
                )
            }
        }

        // A selective ack may become part of the contiguous run, but one still beyond the new end
        // must remain set in the bitmap.
        for (previous in selectiveAcknowledged) {
            if (previous < nextContiguousEnd) continue
            val relative = previous - nextContiguousEnd
            if (!(relative in 0 until bitmapBits && bitIsSet(selectiveBitmap, relative))) {
                throw ProtocolException(ProtocolErrorCode.STATE_VIOLATION, "Previously selective acknowledgement disappeared")
            }
        }

        // A cheap size bound runs before the per-index scan; e.g. advancing the end by 5 when only
        // 3 chunks are outstanding or selectively acked fails here.
        val newlyContiguous = nextContiguousEnd - contiguousEnd
        if (newlyContiguous > outstanding.size + selectiveAcknowledged.size) {
            throw ProtocolException(ProtocolErrorCode.BAD_FRAME, "Acknowledgement names an unsent chunk")
        }
        for (index in contiguousEnd until nextContiguousEnd) {
            if (index !in outstanding && index !in selectiveAcknowledged) {
                throw ProtocolException(ProtocolErrorCode.BAD_FRAME, "Acknowledgement names an unsent chunk")
            }
        }

        // Each set bit names chunk nextContiguousEnd plus relative; e.g. end 7 and bit 2 name
        // chunk 9.
        val nextSelective = buildSet {
            for (relative in 0 until bitmapBits) {
                if (!bitIsSet(selectiveBitmap, relative)) continue
                val index = nextContiguousEnd + relative
                if (index !in outstanding && index !in selectiveAcknowledged) {
                    throw ProtocolException(ProtocolErrorCode.BAD_FRAME, "Acknowledgement names an unsent chunk")
                }
                add(index)
            }
        }
        // Chunks covered by the new run or the bitmap leave the outstanding set, which frees
        // window slots.
        val nextOutstanding = outstanding.filterTo(linkedSetOf()) {
            it >= nextContiguousEnd && it !in nextSelective
        }

        // An acknowledgement that changes nothing returns the same instance.
        if (
            nextContiguous == contiguousAcknowledgedCount &&
            nextOutstanding == outstanding &&
            nextSelective == selectiveAcknowledged
        ) {
            return this
        }

        return next(
            contiguousAcknowledgedCount = nextContiguous,
            outstanding = nextOutstanding,
            selectiveAcknowledged = nextSelective,
        )
    }

    /**
     * Cancelling drops in-flight and selective state but keeps the contiguous count.
     */
    fun cancel(): BlobSendWindowState = if (outstanding.isEmpty() && selectiveAcknowledged.isEmpty()) {
        this
    } else {
        next(outstanding = emptySet(), selectiveAcknowledged = emptySet())
    }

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
        return 31 * result + selectiveAcknowledged.hashCode()
    }

    override fun toString(): String {
        return "BlobSendWindowState(" +
            "maximumWindow=$maximumWindow, " +
            "chunkCount=$chunkCount, " +
            "startChunk=$startChunk, " +
            "contiguousAcknowledgedCount=$contiguousAcknowledgedCount, " +
            "outstandingCount=$outstandingCount, " +
            "selectiveAcknowledgedCount=$selectiveAcknowledgedCount)"
    }

    /**
     * Fields that are not passed carry over, and the private constructor revalidates the result.
     */
    private fun next(
        contiguousAcknowledgedCount: Int = this.contiguousAcknowledgedCount,
        outstanding: Set<Int> = this.outstanding,
        selectiveAcknowledged: Set<Int> = this.selectiveAcknowledged,
    ) = BlobSendWindowState(
        maximumWindow,
        chunkCount,
        startChunk,
        contiguousAcknowledgedCount,
        outstanding,
        selectiveAcknowledged,
    )

    private companion object {
        // The 32 bytes give 256 bit positions, matching SELECTIVE_CHUNK_LIMIT; e.g. relative 10
        // reads byte 1 with mask 1 shl 2.
        const val SELECTIVE_BITMAP_BYTES = 32
        const val SELECTIVE_CHUNK_LIMIT = 256

        // Bits are numbered least-significant first within each byte.
        fun bitIsSet(bitmap: ByteArray, relative: Int): Boolean =
            (bitmap[relative ushr 3].toInt() and (1 shl (relative and 7))) != 0
    }
}
