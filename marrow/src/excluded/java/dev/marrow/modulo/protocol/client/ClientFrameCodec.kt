/*
 * Converts MOD0 client frames to and from bytes: a fixed 40-byte header followed by a payload
 * whose length is the header's last u32. encode checks flags and size, then writes the header
 * fields and payload into an exactly sized buffer. decode reads the same fields in the same order
 * and rejects bad magic, disallowed flags, a non-zero reserved field or a length mismatch.
 * decodeAggregate splits a buffer of back-to-back frames by reading each header's length and
 * decoding each slice alone. Every path is bounded by maxFrameBytes, fixed at construction.
 */
package dev.marrow.modulo.protocol.client

import dev.marrow.modulo.protocol.Binary
import dev.marrow.modulo.protocol.ProtocolErrorCode
import dev.marrow.modulo.protocol.ProtocolException
import dev.marrow.modulo.protocol.codec.BoundedInput
import dev.marrow.modulo.protocol.codec.BoundedOutput
import java.util.UUID
import kotlin.jvm.JvmField
import kotlin.jvm.JvmOverloads

/**
 * MOD0 client frame codec.
 *
 * Flag bits outside [allowedFlags] are rejected; by default no flag bit is accepted.
 */
class ClientFrameCodec
@JvmOverloads
constructor(
    negotiatedMaxFrameBytes: Int = 30_719,
    private val allowedFlags: Int = 0
) {
    val maxFrameBytes: Int

    init {
        // The lower bound 40 is the header alone, so even the smallest limit allows an empty
        // payload; at the default 30719 the payload can be at most 30679 bytes.
        if (negotiatedMaxFrameBytes !in 40..30_719)
            throw ProtocolException(
                ProtocolErrorCode.FRAME_TOO_LARGE,
                "Client frame limit must be 40..30719"
            )
        if (allowedFlags !in 0..0xffff)
            throw ProtocolException(ProtocolErrorCode.BAD_FRAME, "Allowed flags are not a u16")
        maxFrameBytes = negotiatedMaxFrameBytes
    }

    fun encode(frame: ClientFrame): ByteArray {
        validateFlags(frame.flags)
        // For a 100-byte payload this yields 140, the exact size of the output buffer.
        val total = checkedTotal(frame.payload.size)
        // The write order must match the read order in the private decode; the reserved u16 is
        // written as 0 because decode rejects any other value.
        return BoundedOutput(total)
            .writeRaw(MAGIC)
            .writeU16(frame.wireMajor)
            .writeU16(frame.messageType.code)
            .writeU16(frame.flags)
            .writeU16(0)
            .writeUuid(frame.sessionId)
            .writeU32(frame.streamId)
            .writeU32(frame.sequence)
            .writeU32(frame.payload.size.toLong())
            .writeRaw(frame.payload)
            .takeByteArray()
    }

    fun decode(bytes: ByteArray): ClientFrame {
        validateEncodedLength(bytes.size)
        return decode(BoundedInput.wrap(bytes, maxFrameBytes))
    }

    fun decode(bytes: Binary): ClientFrame {
        validateEncodedLength(bytes.size)
        return decode(bytes.boundedInputForCodec(maxFrameBytes, 67_108_864))
    }

    // Shared by both public decode overloads: fewer than 40 bytes cannot hold a header, and
    // anything above maxFrameBytes is refused before any field is read.
    private fun validateEncodedLength(size: Int) {
        if (size < 40) throw ProtocolException(ProtocolErrorCode.BAD_FRAME, "Truncated MOD0 frame header")
        if (size > maxFrameBytes)
            throw ProtocolException(
                ProtocolErrorCode.FRAME_TOO_LARGE,
                "MOD0 frame length $size exceeds negotiated limit $maxFrameBytes"
            )
    }

    private fun decode(input: BoundedInput): ClientFrame {
        val magic = input.readRaw(4).toByteArray()
        if (!MAGIC.contentEquals(magic))
            throw ProtocolException(ProtocolErrorCode.BAD_FRAME, "Invalid MOD0 magic")
        val wireMajor = input.readU16()
        val messageType = ClientMessageType.fromCode(input.readU16())
        val flags = input.readU16()
        // Flags are checked on decode as well as encode, so bits outside allowedFlags are refused
        // in both directions.
        validateFlags(flags)
        if (input.readU16() != 0)
            throw ProtocolException(
                ProtocolErrorCode.BAD_FRAME,
                "MOD0 reserved field is non-zero"
            )
        val sessionId = input.readUuid()
        val streamId = input.readU32()
        val sequence = input.readU32()
        val payloadLength =
            BoundedInput.checkedLength(
                input.readU32(),
                maxFrameBytes - 40,
                "MOD0 payload"
            )
        // Requiring an exact match rejects both short payloads and trailing bytes; for example, a
        // 150-byte input whose header claims 100 leaves 110 remaining and fails.
        if (payloadLength != input.remaining) {
            throw ProtocolException(
                ProtocolErrorCode.BAD_FRAME,
                "MOD0 payload length $payloadLength does not match ${input.remaining} remaining bytes"
            )
        }
        val payload = input.readRaw(payloadLength)
        input.ensureFullyConsumed()
        // The require checks in ClientFrame throw IllegalArgumentException; wrapping it keeps
        // ProtocolException as the only failure type callers see.
        return try {
            ClientFrame(wireMajor, messageType, flags, sessionId, streamId, sequence, payload)
        } catch (failure: IllegalArgumentException) {
            throw ProtocolException(ProtocolErrorCode.BAD_FRAME, "MOD0 header fields are invalid", failure)
        }
    }

    fun decodeAggregate(bytes: ByteArray, maxAggregateBytes: Int): List<ClientFrame> {
        // The whole aggregate may be no larger than one negotiated frame, and the caller's limit
        // must itself lie in 0..maxFrameBytes.
        if (maxAggregateBytes !in 0..maxFrameBytes || bytes.size > maxAggregateBytes)
            throw ProtocolException(
                ProtocolErrorCode.FRAME_TOO_LARGE,
                "Native payload length ${bytes.size} exceeds limit $maxAggregateBytes"
            )
        if (bytes.isEmpty()) return emptyList()
        // Each frame takes at least 40 bytes, so size / 40 is an upper bound on the frame count,
        // capped at 8; a 200-byte buffer reserves 5.
        val frames = ArrayList<ClientFrame>(minOf(8, bytes.size / 40))
        var offset = 0
        while (offset < bytes.size) {
            val remaining = bytes.size - offset
            if (remaining < 40) throw ProtocolException(ProtocolErrorCode.BAD_FRAME, "Trailing partial MOD0 frame")
            // Big-endian u32 payload length at header offset 36.
            var payloadLength = 0L
            for (index in 0..3) {
                // Folds four bytes, most significant first; for example, 00 00 01 2C gives 300.
                payloadLength = (payloadLength shl 8) or (bytes[offset + 36 + index].toLong() and 0xffL)
            }
            val safePayloadLength =
                BoundedInput.checkedLength(payloadLength, maxFrameBytes - 40, "MOD0 payload")
            val total = 40 + safePayloadLength
            // A frame whose declared end lies past the buffer is rejected rather than read partly.
            if (total > remaining)
                throw ProtocolException(ProtocolErrorCode.BAD_FRAME, "MOD0 frame crosses native payload")
            // Each frame is decoded from its own copied slice, so decode's exact-length check
            // applies to that frame alone.
            frames += decode(bytes.copyOfRange(offset, offset + total))
            offset += total
        }
        return frames.toList()
    }

    private fun checkedTotal(payloadLength: Int): Int {
        if (payloadLength !in 0..maxFrameBytes - 40)
            throw ProtocolException(
                ProtocolErrorCode.FRAME_TOO_LARGE,
                "MOD0 payload length $payloadLength exceeds negotiated frame limit"
            )
        return 40 + payloadLength
    }

    private fun validateFlags(flags: Int) {
        // Any set bit outside the mask is refused; with allowedFlags 0x0003, flags 0x0004 gives
        // 0x0004 and the inverted mask equal to 0x0004, so it fails, and with the default mask 0
        // any non-zero flags fail.
        if (flags !in 0..0xffff || flags and allowedFlags.inv() != 0)
            throw ProtocolException(
                ProtocolErrorCode.BAD_FRAME,
                "MOD0 frame has unknown flags 0x${flags.toString(16)}"
            )
    }

    companion object {
        /**
         * Compared against the first four bytes of every decoded frame.
         */
        private val MAGIC = byteArrayOf('M'.code.toByte(), 'O'.code.toByte(), 'D'.code.toByte(), '0'.code.toByte())

        @JvmField
        val ZERO_SESSION_ID = UUID(0L, 0L)
    }
}
