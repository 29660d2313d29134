/*
 * Converts config channel message parts to and from Binary, and splits one message body into
 * parts. fragment cuts a body of at most 1048576 bytes into ceil(size/maximumChunkBytes) parts
 * that share channel, schema and message id. encodeChannelMessagePart and decodeChannelMessagePart
 * each take a chunk limit, and the body must fit it. Every entry point first checks that the chunk
 * limit lies in 1..30679.
 */
package dev.marrow.modulo.protocol.client

import dev.marrow.modulo.protocol.Binary
import dev.marrow.modulo.protocol.NamespacedId
import dev.marrow.modulo.protocol.ProtocolErrorCode
import dev.marrow.modulo.protocol.ProtocolException
import dev.marrow.modulo.protocol.codec.BoundedInput
import dev.marrow.modulo.protocol.codec.BoundedOutput

import kotlin.jvm.JvmStatic
import kotlin.math.min

/** Encodes, decodes and fragments config channel message parts. */
object ConfigChannelCodec {
    private const val MAX_PART_PAYLOAD_BYTES = 30679
    @JvmStatic
    fun encodeChannelMessagePart(value: ChannelMessagePart, maximumChunkBytes: Int): Binary {
        validateChunkLimit(maximumChunkBytes)
        if (value.body.size > maximumChunkBytes) {
            throw ProtocolException(
                ProtocolErrorCode.LIMIT_EXCEEDED,
                "Config chunk exceeds its $maximumChunkBytes-byte budget"
            )
        }
        // A two-byte length plus channel text, a u16 schema, a u64 id, two u16 chunk fields and a
        // u32 body length: 20 bytes of fixed overhead plus channel and body.
        val size = 2 + value.channel.value.length + 2 + 8 + 2 + 2 + 4 + value.body.size
        return BoundedOutput(size)
            .writeText(value.channel.value, 128)
            .writeU16(value.schemaVersion)
            .writeU64Bits(value.messageId)
            .writeU16(value.chunkIndex)
            .writeU16(value.chunkCount)
            .writeBinaryU32(value.body, maximumChunkBytes)
            .toBinary()
    }

    @JvmStatic
    fun decodeChannelMessagePart(payload: Binary, maximumChunkBytes: Int): ChannelMessagePart {
        validateChunkLimit(maximumChunkBytes)
        // The read cap is the chunk limit plus 148 bytes, covering the fixed fields and a channel
        // text of up to 128 bytes.
        val input = BoundedInput.wrapOwned(
            payload,
            maximumChunkBytes + 2 + 128 + 2 + 8 + 2 + 2 + 4
        )
        val channel = NamespacedId.parse(input.readText(128))
        val schema = input.readU16()
        val messageId = input.readU64Bits()
        val index = input.readU16()
        val count = input.readU16()
        val body = input.readBinaryU32(maximumChunkBytes)
        input.ensureFullyConsumed()
        // Only the constructor is guarded: an IllegalArgumentException it raises becomes BAD_FRAME
        // with it as the cause, while failures in the reads above propagate unchanged.
        try {
            return ChannelMessagePart(
                channel, schema, messageId, index, count,
                body
            )
        } catch (error: IllegalArgumentException) {
            throw ProtocolException(
                ProtocolErrorCode.BAD_FRAME,
                "Config channel part fields are invalid",
                error
            )
        }
    }
    @JvmStatic
    fun fragment(
        channel: NamespacedId, schemaVersion: Int, messageId: Long,
        body: Binary, maximumChunkBytes: Int
    ): List<ChannelMessagePart> {
        validateChunkLimit(maximumChunkBytes)
        if (body.size > 1048576) {
            throw ProtocolException(
                ProtocolErrorCode.LIMIT_EXCEEDED,
                "Config channel message ${body.size} exceeds 1048576 bytes"
            )
        }
        // A body that fits in one chunk, including an empty body, becomes a single part with index
        // 0 and count 1.
        if (body.size <= maximumChunkBytes) {
            return listOf(ChannelMessagePart(channel, schemaVersion, messageId, 0, 1, body))
        }
        val bytes = body.ownedBytes()
        // Ceiling division: 70000 bytes at a 30000-byte limit give (70000+29999)/30000 = 3 parts,
        // the last holding bytes 60000 to 69999.
        val count = (bytes.size + maximumChunkBytes - 1) / maximumChunkBytes
        // Chunk indices are u16 on the wire. With a 1-byte limit, for example, a body above 65535
        // bytes would need more parts than a u16 can count.
        if (count > UShort.MAX_VALUE.toInt()) {
            throw ProtocolException(
                ProtocolErrorCode.LIMIT_EXCEEDED,
                "Config channel message needs $count chunks, above the u16 bound"
            )
        }
        // Each part gets its own copied range, so the parts do not share one array.
        return List(count) { index ->
            val start = index * maximumChunkBytes
            ChannelMessagePart(
                channel, schemaVersion, messageId, index, count,
                Binary.copyOf(bytes.copyOfRange(start, min(bytes.size, start + maximumChunkBytes)))
            )
        }
    }
    private fun validateChunkLimit(maximumChunkBytes: Int) {
        if (maximumChunkBytes !in 1..MAX_PART_PAYLOAD_BYTES) {
            throw ProtocolException(ProtocolErrorCode.LIMIT_EXCEEDED, "Invalid config chunk limit")
        }
    }
}
