package dev.marrow.modulo.protocol.client

import dev.marrow.modulo.protocol.ProtocolErrorCode
import dev.marrow.modulo.protocol.ProtocolException
import kotlin.jvm.JvmStatic

/** Revision-0 `MOD0` stream and preallocated-size contract. */
public object ClientFrameContract {
    /**
     * Rejects a frame whose wire major is not 0 or whose stream id does not match the stream
     * assigned to its message type.
     */
    @JvmStatic
    public fun requireConfigurationFrame(frame: ClientFrame) {
        // The wire major is checked before the stream, so a frame wrong in both reports
        // UNSUPPORTED_VERSION.
        if (frame.wireMajor != 0) {
            throw ProtocolException(
                ProtocolErrorCode.UNSUPPORTED_VERSION,
                "MOD0 header wire major ${frame.wireMajor} is not 0",
            )
        }
        val expectedStream = configurationStream(frame.messageType)
        require(frame.streamId == expectedStream) {
            throw ProtocolException(
                ProtocolErrorCode.BAD_FRAME,
                "${frame.messageType} must use configuration stream $expectedStream",
            )
        }
    }

    /** Revision-0 stream by message type: blob frames use stream 1, all others stream 0. */
    @JvmStatic
    public fun configurationStream(messageType: ClientMessageType): Long = when (messageType) {
        ClientMessageType.BLOB_CHUNK, ClientMessageType.BLOB_ACK -> 1L
        else -> 0L
    }

    /** Checks the magic and the message type (bytes 6..7) for `CHANNEL_MESSAGE` without decoding. */
    @JvmStatic
    public fun isConfigLaneFrame(bytes: ByteArray): Boolean =
        bytes.size >= 40 &&
            bytes[0] == 'M'.code.toByte() &&
            bytes[1] == 'O'.code.toByte() &&
            bytes[2] == 'D'.code.toByte() &&
            bytes[3] == '0'.code.toByte() &&
            (((bytes[6].toInt() and 0xff) shl 8) or (bytes[7].toInt() and 0xff)) ==
            ClientMessageType.CHANNEL_MESSAGE.code

    /** Negotiate the smaller of both bounds. Revision 0 has a 1 KiB floor. */
    @JvmStatic
    public fun negotiateMaximumFrameBytes(first: Long, second: Long): Int {
        val negotiated = minOf(first, second)
        // Both ends of the range are enforced: a smaller bound above 30719 is rejected, not
        // clamped.
        require(negotiated in 1_024L..30719L) {
            throw ProtocolException(
                ProtocolErrorCode.UNSUPPORTED_VERSION,
                "Negotiated MOD0 frame limit $negotiated is below revision-0 minimum 1024",
            )
        }
        return negotiated.toInt()
    }

    @JvmStatic
    public fun maximumPayloadBytes(frameBytes: Int): Int {
        requireNegotiatedLimit(frameBytes)
        // A 1024-byte limit leaves 984 payload bytes. At that limit a profile segment holds 928
        // data bytes and a blob chunk 900. At 30719 the blob figure of 30595 is clamped to 24576.
        return frameBytes - 40
    }

    /** Data bytes accepted by one `PROFILE_SEGMENT`. */
    @JvmStatic
    public fun profileSegmentDataBytes(frameBytes: Int): Int =
        maximumPayloadBytes(frameBytes) - 56

    /** Maximum blob leaf data, clamped to 24 KiB. */
    @JvmStatic
    public fun blobChunkDataBytes(frameBytes: Int): Int =
        minOf(
            24576,
            maximumPayloadBytes(frameBytes) - 84,
        )

    /** Precompute exact-body capacity for one channel. */
    @JvmStatic
    public fun maximumChannelBodyBytes(frameBytes: Int, channelBytes: Int): Int {
        // This require has a plain message, so a bad key length raises IllegalArgumentException,
        // not ProtocolException.
        require(channelBytes in 1..128) { "Channel key length is outside its bound" }
        // A 1024-byte limit with a 128-byte key gives 984 - 144 = 840 body bytes.
        return maximumPayloadBytes(frameBytes) - (16 + channelBytes)
    }

    /** Maximum bytes in one `config.chunk`. */
    @JvmStatic
    public fun maximumConfigChunkBytes(frameBytes: Int, channelBytes: Int): Int {
        require(channelBytes in 1..128) { "Channel key length is outside its bound" }
        // This is two bytes less than the channel body bound; 1024 and 128 give 838.
        return maximumPayloadBytes(frameBytes) - (18 + channelBytes)
    }

    private fun requireNegotiatedLimit(frameBytes: Int) {
        // This is the same 1024..30719 range negotiation enforces, so every derived size starts
        // from a limit negotiation would accept.
        require(frameBytes in 1_024..30719) {
            throw ProtocolException(
                ProtocolErrorCode.UNSUPPORTED_VERSION,
                "Invalid negotiated MOD0 frame limit $frameBytes",
            )
        }
    }
}
