/*
 * Turns config channel message parts into payloads and back, and splits a message body into
 * ordered parts that each fit a caller's chunk budget. fragment builds the parts, numbered from 0
 * with a shared count; encodeChannelMessagePart serializes one part and decodeChannelMessagePart
 * reads one back. All three first require the chunk budget to lie in 1..MAX_PART_PAYLOAD_BYTES.
 */
package dev.marrow.modulo.protocol.client

import dev.marrow.modulo.protocol.Binary
import dev.marrow.modulo.protocol.NamespacedId
import dev.marrow.modulo.protocol.ProtocolErrorCode
import dev.marrow.modulo.protocol.ProtocolException
import dev.marrow.modulo.protocol.codec.BoundedInput
import dev.marrow.modulo.protocol.codec.BoundedOutput

/** Encodes, decodes and fragments config channel message parts within one payload each. */
object ConfigChannelCodec {
    /**
     * Serves both as the decoder's input cap and as the largest chunk budget accepted.
     */
    private const val MAX_PART_PAYLOAD_BYTES = 30679

    @JvmStatic
    fun encodeChannelMessagePart(
        value: ChannelMessagePart,
        maximumChunkBytes: Int,
    ): Binary {
        validateChunkLimit(maximumChunkBytes)
        if (value.body.size > maximumChunkBytes) {
            throw ProtocolException(
                ProtocolErrorCode.LIMIT_EXCEEDED,
                "Config chunk exceeds its $maximumChunkBytes-byte budget",
            )
        }
        // Capacity is a 2-byte term plus the channel text length, u64, two u16, a 4-byte body
        // length and the body.
        val encodedBytes = 2 + value.channel.value.length + 8 + 2 + 2 + 4 + value.body.size
        val output = BoundedOutput(encodedBytes)
        output.writeText(value.channel.value, 128)
            .writeU64Bits(value.messageId)
            .writeU16(value.chunkIndex)
            .writeU16(value.chunkCount)
            .writeBinaryU32(value.body, maximumChunkBytes)
        return output.toBinary()
    }

    @JvmStatic
    fun decodeChannelMessagePart(
        payload: Binary,
        maximumChunkBytes: Int,
    ): ChannelMessagePart {
        validateChunkLimit(maximumChunkBytes)
        val input = BoundedInput.wrapOwned(payload, MAX_PART_PAYLOAD_BYTES)
        val channel = NamespacedId.parse(input.readText(128))
        val messageId = input.readU64Bits()
        val chunkIndex = input.readU16()
        val chunkCount = input.readU16()
        val part = input.readBinaryU32(maximumChunkBytes)
        input.ensureFullyConsumed()
        // Any IllegalArgumentException from the ChannelMessagePart constructor is reported as
        // BAD_FRAME, with the cause kept.
        return try {
            ChannelMessagePart(channel, messageId, chunkIndex, chunkCount, part)
        } catch (failure: IllegalArgumentException) {
            throw ProtocolException(
                ProtocolErrorCode.BAD_FRAME,
                "Config channel part fields are invalid",
                failure,
            )
        }
    }

    @JvmStatic
    fun fragment(
        channel: NamespacedId,
        messageId: Long,
        body: Binary,
        maximumChunkBytes: Int,
        maximumMessageBytes: Int,
    ): List<ChannelMessagePart> {
        validateChunkLimit(maximumChunkBytes)
        // The whole-message limit is checked before splitting, so an oversized body never produces
        // parts.
        if (body.size > maximumMessageBytes) {
            throw ProtocolException(
                ProtocolErrorCode.LIMIT_EXCEEDED,
                "Config channel message ${body.size} exceeds the receiver's $maximumMessageBytes bytes",
            )
        }
        // A body that fits, including an empty one, becomes a single part with index 0 and count 1
        // that reuses the given Binary.
        if (body.size <= maximumChunkBytes) {
            return listOf(ChannelMessagePart(channel, messageId, 0, 1, body))
        }
        val bytes = body.ownedBytes()
        // Ceiling division. A 10-byte body with a 4-byte budget gives (10+3)/4 = 3 parts.
        val chunkCount = (bytes.size + maximumChunkBytes - 1) / maximumChunkBytes
        // The count has to fit the u16 chunkCount field.
        if (chunkCount > 0xffff) {
            throw ProtocolException(
                ProtocolErrorCode.LIMIT_EXCEEDED,
                "Config channel message needs $chunkCount chunks, above the u16 bound",
            )
        }
        return (0 until chunkCount).map { index ->
            val start = index * maximumChunkBytes
            // The last part may be short: the 10-byte example splits into 0..4, 4..8 and 8..10.
            // Each part gets its own copied array.
            val end = minOf(bytes.size, start + maximumChunkBytes)
            ChannelMessagePart(
                channel = channel,
                messageId = messageId,
                chunkIndex = index,
                chunkCount = chunkCount,
                body = Binary.copyOf(bytes.copyOfRange(start, end)),
            )
        }
    }

    private fun validateChunkLimit(maximumChunkBytes: Int) {
        if (maximumChunkBytes !in 1..MAX_PART_PAYLOAD_BYTES) {
            throw ProtocolException(ProtocolErrorCode.LIMIT_EXCEEDED, "Invalid config chunk limit")
        }
    }
}
