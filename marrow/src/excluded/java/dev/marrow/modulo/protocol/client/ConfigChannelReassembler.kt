package dev.marrow.modulo.protocol.client

import dev.marrow.modulo.protocol.Binary
import dev.marrow.modulo.protocol.NamespacedId
import dev.marrow.modulo.protocol.ProtocolErrorCode
import dev.marrow.modulo.protocol.ProtocolException

/**
 * Content-layer reassembly of [ChannelMessagePart] values. Parts of one message
 * arrive in order with one outstanding message at a time; any provenance break,
 * out-of-order index, oversized body, or non-final part of a wrong size is a
 * protocol violation, and the message buffer allocates only once reassembly is
 * complete.
 */
public class ConfigChannelReassembler(frameBytes: Int) {

    // The frame size is validated by the contract but kept as given.
    private val frameBytes: Int = frameBytes.also { ClientFrameContract.maximumPayloadBytes(it) }

    public val inFlight: Boolean get() = pending != null

    private var pending: Pending? = null

    /**
     * Drops any partial message, so the next accepted part must again be chunk 0.
     */
    public fun clear() {
        pending = null
    }

    /**
     * Accept one part. Returns the completed message on its final chunk, null
     * while the message is still open. Throws [ProtocolException] on every
     * provenance or framing violation.
     */
    public fun accept(part: ChannelMessagePart): ConfigChannelMessage? {
        // The chunk budget shrinks as the channel name's UTF-8 length grows, so it is recomputed
        // for every part.
        val chunkBytes = ClientFrameContract.maximumConfigChunkBytes(
            frameBytes, part.channel.value.toByteArray(Charsets.UTF_8).size,
        )
        val open = pending
        if (open == null) {
            if (part.chunkIndex != 0) {
                throw ProtocolException(
                    ProtocolErrorCode.STATE_VIOLATION,
                    "Config channel part ${part.chunkIndex} arrived without its first chunk",
                )
            }
            // A message whose declared chunk budget cannot fit the 1 MiB content
            // cap is refused before any of its parts move.
            val declaredTotal = (part.chunkCount - 1).toLong() * chunkBytes
            // Non-final chunks are exactly chunkBytes and the final one is non-empty, so
            // (chunkCount - 1) * chunkBytes is a lower bound on the body. For example, 1000-byte
            // chunks and 1050 parts already reach 1,049,000. The Long product cannot overflow.
            if (part.chunkCount > 1 && declaredTotal >= 1_048_576L) {
                throw ProtocolException(
                    ProtocolErrorCode.LIMIT_EXCEEDED,
                    "Config channel message declares ${part.chunkCount} chunks, above the 1 MiB cap",
                )
            }
        } else {
            // The id is checked before the header, so interleaving is reported separately from a
            // mismatched header.
            if (part.messageId != open.messageId) {
                throw ProtocolException(
                    ProtocolErrorCode.STATE_VIOLATION,
                    "Config channel message ${part.messageId} interleaves with unfinished ${open.messageId}",
                )
            }
            if (part.channel != open.channel || part.schemaVersion != open.schemaVersion ||
                part.chunkCount != open.chunkCount
            ) {
                throw ProtocolException(
                    ProtocolErrorCode.STATE_VIOLATION,
                    "Config channel part does not match its message header",
                )
            }
            // received counts the parts already accepted, which is the index expected next.
            if (part.chunkIndex != open.received) {
                throw ProtocolException(
                    ProtocolErrorCode.SEQUENCE_VIOLATION,
                    "Config channel chunk ${part.chunkIndex} does not match expected ${open.received}",
                )
            }
        }
        val finalChunk = part.chunkIndex == part.chunkCount - 1
        if (!finalChunk && part.body.size != chunkBytes) {
            // Every non-final chunk must fill the exact chunk budget.
            throw ProtocolException(
                ProtocolErrorCode.BAD_FRAME,
                "Config channel chunk ${part.body.size} is not the exact $chunkBytes-byte budget",
            )
        }
        // Only a single-chunk message may have an empty body.
        if (finalChunk && part.chunkCount > 1 && part.body.size == 0) {
            throw ProtocolException(ProtocolErrorCode.BAD_FRAME, "Config channel final chunk is empty")
        }
        // Each chunk buffers separately and is copied exactly once, at
        // completion.
        val pending = open ?: Pending(part.channel, part.schemaVersion, part.messageId, part.chunkCount)
        // addExact throws on Int overflow instead of wrapping below the cap.
        val buffered = Math.addExact(pending.bufferedBytes, part.body.size)
        if (buffered > 1_048_576) {
            throw ProtocolException(
                ProtocolErrorCode.LIMIT_EXCEEDED,
                "Config channel message exceeds 1048576 bytes",
            )
        }
        // State changes only after every check passes. A rejected first part leaves nothing
        // pending, and a rejected later part leaves the open message as it was.
        pending.chunks.add(part.body)
        pending.bufferedBytes = buffered
        pending.received += 1
        if (!finalChunk) {
            this.pending = pending
            return null
        }
        this.pending = null
        return ConfigChannelMessage(
            channel = pending.channel,
            schemaVersion = pending.schemaVersion,
            messageId = pending.messageId,
            body = if (pending.chunks.size == 1) {
                // A lone chunk is returned without a copy.
                pending.chunks.single()
            } else {
                val assembled = ByteArray(pending.bufferedBytes)
                var offset = 0
                for (chunk in pending.chunks) offset = chunk.copyInto(assembled, offset)
                Binary.takeOwnership(assembled)
            },
        )
    }

    private class Pending(
        val channel: NamespacedId,
        val schemaVersion: Int,
        val messageId: Long,
        val chunkCount: Int,
    ) {
        val chunks = ArrayList<Binary>()
        var bufferedBytes: Int = 0
        var received: Int = 0
    }
}
