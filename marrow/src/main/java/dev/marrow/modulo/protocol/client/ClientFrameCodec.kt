/*
 * Encodes and decodes client MOD0 frames, each a fixed 40-byte header followed by a
 * length-prefixed payload, within a negotiated size limit. encode checks the flags and payload
 * length, sizes a BoundedOutput to exactly 40 plus the payload, and writes the header fields in
 * order. Both public decode overloads reject inputs outside 40..maxFrameBytes before the private
 * decode reads the header. That decode checks the magic, flags, reserved field and declared
 * payload length.
 */
package dev.marrow.modulo.protocol.client

import dev.marrow.modulo.protocol.Binary
import dev.marrow.modulo.protocol.ProtocolErrorCode
import dev.marrow.modulo.protocol.ProtocolException
import dev.marrow.modulo.protocol.codec.BoundedInput
import dev.marrow.modulo.protocol.codec.BoundedOutput
import java.util.UUID

/** Bounded codec for client `MOD0` frames; every frame starts with a 40-byte header. */
public class ClientFrameCodec @JvmOverloads constructor(
    negotiatedMaxFrameBytes: Int = 30719,
    private val allowedFlags: Int = 0,
) {
    public val maxFrameBytes: Int = negotiatedMaxFrameBytes

    init {
        // The message lambda throws ProtocolException itself, so a bad limit surfaces as that
        // exception rather than IllegalArgumentException.
        require(negotiatedMaxFrameBytes in 40..30719) {
            throw ProtocolException(ProtocolErrorCode.FRAME_TOO_LARGE, "Client frame limit must be 40..30719")
        }
        require(allowedFlags in 0..0xffff) {
            throw ProtocolException(ProtocolErrorCode.BAD_FRAME, "Allowed flags are not a u16")
        }
    }

    public fun encode(frame: ClientFrame): ByteArray {
        validateFlags(frame.flags)
        val total = checkedTotal(frame.payload.size)
        val output = BoundedOutput(total)
        // The header adds up to 40 bytes: 4 magic, four u16 fields (8), a 16-byte UUID and three
        // u32 fields (12). The reserved u16 is written as 0, which decode requires.
        output.writeRaw(MAGIC)
            .writeU16(frame.wireMajor)
            .writeU16(frame.messageType.code)
            .writeU16(frame.flags)
            .writeU16(0)
            .writeUuid(frame.sessionId)
            .writeU32(frame.streamId)
            .writeU32(frame.sequence)
            .writeU32(frame.payload.size)
            .writeRaw(frame.payload)
        return output.takeByteArray()
    }

    public fun decode(bytes: ByteArray): ClientFrame {
        validateEncodedLength(bytes.size)
        return decode(BoundedInput.wrap(bytes, maxFrameBytes))
    }

    public fun decode(bytes: Binary): ClientFrame {
        validateEncodedLength(bytes.size)
        return decode(
            bytes.boundedInputForCodec(
                maximumEncodedBytes = maxFrameBytes,
                maximumAllocationBytes = BoundedInput.allocationBudget(maxFrameBytes),
            ),
        )
    }

    private fun validateEncodedLength(size: Int) {
        if (size < 40) {
            throw ProtocolException(ProtocolErrorCode.BAD_FRAME, "Truncated MOD0 frame header")
        }
        if (size > maxFrameBytes) {
            throw ProtocolException(
                ProtocolErrorCode.FRAME_TOO_LARGE,
                "MOD0 frame length $size exceeds negotiated limit $maxFrameBytes",
            )
        }
    }

    /**
     * Fields are read in the same order encode writes them, so the two must change together.
     */
    private fun decode(input: BoundedInput): ClientFrame {
        val magic = input.readRaw(MAGIC.size).toByteArray()
        if (!magic.contentEquals(MAGIC)) {
            throw ProtocolException(ProtocolErrorCode.BAD_FRAME, "Invalid MOD0 magic")
        }
        val wireMajor = input.readU16()
        val messageType = ClientMessageType.fromCode(input.readU16())
        val flags = input.readU16()
        validateFlags(flags)
        if (input.readU16() != 0) {
            throw ProtocolException(ProtocolErrorCode.BAD_FRAME, "MOD0 reserved field is non-zero")
        }
        val sessionId = input.readUuid()
        val streamId = input.readU32()
        val sequence = input.readU32()
        // The declared length is capped at the limit minus the header; with the default 30719 that
        // is 30679.
        val declaredPayload = BoundedInput.checkedLength(
            value = input.readU32(),
            maxBytes = maxFrameBytes - 40,
            field = "MOD0 payload",
        )
        // The declared length must equal the remaining bytes exactly, so both trailing bytes and a
        // short payload are rejected.
        if (declaredPayload != input.remaining) {
            throw ProtocolException(
                ProtocolErrorCode.BAD_FRAME,
                "MOD0 payload length $declaredPayload does not match ${input.remaining} remaining bytes",
            )
        }
        val payload = input.readRaw(declaredPayload)
        input.ensureFullyConsumed()
        // Any IllegalArgumentException from ClientFrame's own field checks is rethrown as
        // BAD_FRAME, so this path only ever throws ProtocolException.
        return try {
            ClientFrame(wireMajor, messageType, flags, sessionId, streamId, sequence, payload)
        } catch (failure: IllegalArgumentException) {
            throw ProtocolException(ProtocolErrorCode.BAD_FRAME, "MOD0 header fields are invalid", failure)
        }
    }

    private fun checkedTotal(payloadLength: Int): Int {
        val maxPayload = maxFrameBytes - 40
        // With limit 1024 the payload may be 0..984 bytes, giving a total of 40..1024.
        if (payloadLength !in 0..maxPayload) {
            throw ProtocolException(
                ProtocolErrorCode.FRAME_TOO_LARGE,
                "MOD0 payload length $payloadLength exceeds negotiated frame limit",
            )
        }
        return 40 + payloadLength
    }

    private fun validateFlags(flags: Int) {
        // Flags must fit in a u16 and be a subset of allowedFlags. With the default allowedFlags
        // of 0, any set bit, such as 0x1, is rejected.
        if (flags !in 0..0xffff || (flags and allowedFlags.inv()) != 0) {
            throw ProtocolException(
                ProtocolErrorCode.BAD_FRAME,
                "MOD0 frame has unknown flags 0x${flags.toString(16)}",
            )
        }
    }

    public companion object {
        private val MAGIC = byteArrayOf('M'.code.toByte(), 'O'.code.toByte(), 'D'.code.toByte(), '0'.code.toByte())
    }
}
