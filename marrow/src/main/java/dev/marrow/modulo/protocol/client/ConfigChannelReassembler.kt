/*
 * Rebuilds one config-channel message at a time from its ordered parts, keeping at most one
 * unfinished message in `pending`. Each `accept` call first checks that the part belongs to the
 * open message, or can start a new one. It then checks the chunk size, then adds the part to the
 * running total. It returns null until the final chunk arrives, then clears the state and returns
 * the whole message.
 */
package dev.marrow.modulo.protocol.client

import dev.marrow.modulo.protocol.Binary
import dev.marrow.modulo.protocol.NamespacedId
import dev.marrow.modulo.protocol.ProtocolErrorCode
import dev.marrow.modulo.protocol.ProtocolException

/**
 * Config-family channel reassembly: joins the chunks of one channel message
 * at a time, bounded by [maximumMessageBytes].
 */
class ConfigChannelReassembler(
    private val frameBytes: Int,
    private val maximumMessageBytes: Int,
) {
    init {
        // Called only for its checks on `frameBytes`; the returned value is discarded.
        ClientFrameContract.maximumPayloadBytes(frameBytes)
    }

    /**
     * In-flight reassembly: [bufferedBytes] keeps the invariant
     * (sum of buffered chunk lengths <= maximum message bytes).
     */
    private class Pending(
        val channel: NamespacedId,
        val messageId: Long,
        val chunkCount: Int,
    ) {
        val chunks: ArrayList<Binary> = ArrayList()

        var bufferedBytes: Int = 0

        var received: Int = 0
    }

    private var pending: Pending? = null

    val inFlight: Boolean get() = pending != null

    /**
     * Reassembles strictly: chunks arrive in ascending order of their declared
     * [ChannelMessagePart.chunkIndex] with no gaps; every chunk except the
     * final one carries the config chunk budget exactly and the final chunk of
     * a multi-chunk message is not empty. Each violation has its specific error code.
     */
    @Suppress("ThrowsCount")
    fun accept(part: ChannelMessagePart): ConfigChannelMessage? {
        // The budget is computed from the UTF-8 byte length of the channel name, so it can differ
        // from channel to channel.
        val chunkBudget =
            ClientFrameContract.maximumConfigChunkBytes(frameBytes, part.channel.value.toByteArray(Charsets.UTF_8).size)
        val open = pending
        if (open == null) {
            if (part.chunkIndex != 0) {
                throw ProtocolException(
                    ProtocolErrorCode.STATE_VIOLATION,
                    "Config channel part ${part.chunkIndex} arrived without its first chunk",
                )
            }
            // Every non-final chunk is exactly one budget and the final chunk is non-empty, so the
            // total exceeds (chunkCount - 1) * budget. With budget 100, max 200 and 3 chunks, 2 *
            // 100 = 200 >= 200, so the message is rejected up front. The product is computed in
            // Long.
            if (part.chunkCount > 1 &&
                (part.chunkCount - 1).toLong() * chunkBudget >= maximumMessageBytes.toLong()
            ) {
                throw ProtocolException(
                    ProtocolErrorCode.LIMIT_EXCEEDED,
                    "Config channel message declares ${part.chunkCount} chunks, above the " +
                        "$maximumMessageBytes-byte bound",
                )
            }
        } else {
            if (part.messageId != open.messageId) {
                throw ProtocolException(
                    ProtocolErrorCode.STATE_VIOLATION,
                    "Config channel message ${part.messageId} interleaves with unfinished " +
                        "${open.messageId}",
                )
            }
            if (part.channel != open.channel || part.chunkCount != open.chunkCount) {
                throw ProtocolException(
                    ProtocolErrorCode.STATE_VIOLATION,
                    "Config channel part does not match its message header",
                )
            }
            // `received` counts the chunks accepted so far, so it equals the next expected index.
            if (part.chunkIndex != open.received) {
                throw ProtocolException(
                    ProtocolErrorCode.SEQUENCE_VIOLATION,
                    "Config channel chunk ${part.chunkIndex} does not match expected " +
                        "${open.received}",
                )
            }
        }
        val lastChunk = part.chunkIndex == part.chunkCount - 1
        if (lastChunk) {
            // Only a single-chunk message may have an empty body.
            if (part.chunkCount > 1 && part.body.size == 0) {
                throw ProtocolException(ProtocolErrorCode.BAD_FRAME, "Config channel final chunk is empty")
            }
        } else if (part.body.size != chunkBudget) {
            throw ProtocolException(
                ProtocolErrorCode.BAD_FRAME,
                "Config channel chunk ${part.body.size} is not the exact $chunkBudget-byte budget",
            )
        }
        val state = open ?: Pending(part.channel, part.messageId, part.chunkCount)
        // An Int overflow throws ArithmeticException rather than wrapping.
        val total = Math.addExact(state.bufferedBytes, part.body.size)
        if (total > maximumMessageBytes) {
            throw ProtocolException(
                ProtocolErrorCode.LIMIT_EXCEEDED,
                "Config channel message exceeds $maximumMessageBytes bytes",
            )
        }
        // State changes only after every check above has passed.
        state.chunks.add(part.body)
        state.bufferedBytes = total
        state.received += 1
        // A new `Pending` is stored only when more chunks are expected.
        if (!lastChunk) {
            pending = state
            return null
        }
        // Cleared before returning, so the next call must start a new message at index 0.
        pending = null
        // A single chunk is returned as-is, with no copy.
        if (state.chunks.size == 1) {
            return ConfigChannelMessage(
                channel = state.channel,
                messageId = state.messageId,
                body = state.chunks.single(),
            )
        }
        val assembled = ByteArray(state.bufferedBytes)
        var position = 0
        for (chunk in state.chunks) {
            // Each call's result becomes the next write offset. The chunks sum to `bufferedBytes`,
            // so together they fill the array exactly.
            position = chunk.copyInto(assembled, position)
        }
        return ConfigChannelMessage(
            channel = state.channel,
            messageId = state.messageId,
            body = Binary.takeOwnership(assembled),
        )
    }
}
