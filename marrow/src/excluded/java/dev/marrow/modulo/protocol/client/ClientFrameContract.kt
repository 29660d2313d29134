package dev.marrow.modulo.protocol.client

import dev.marrow.modulo.protocol.ProtocolErrorCode
import dev.marrow.modulo.protocol.ProtocolException
import kotlin.jvm.JvmStatic

/** Client-lane frame rules. */
object ClientFrameContract {
    /** True when the bytes hold a MOD0 header whose message type is CHANNEL_MESSAGE. */
    @JvmStatic
    fun isConfigLaneFrame(bytes: ByteArray): Boolean =
        bytes.size >= 40 &&
            bytes[0] == 'M'.code.toByte() &&
            bytes[1] == 'O'.code.toByte() &&
            bytes[2] == 'D'.code.toByte() &&
            bytes[3] == '0'.code.toByte() &&
            ((bytes[6].toInt() and 0xff) shl 8 or (bytes[7].toInt() and 0xff)) == ClientMessageType.CHANNEL_MESSAGE.code

    /** Fixed configuration stream per message type: blob chunks and acks use 1, everything else 0. */
    @JvmStatic
    fun configurationStream(messageType: ClientMessageType): Long =
        when (messageType) {
            ClientMessageType.BLOB_CHUNK,
            ClientMessageType.BLOB_ACK -> 1
            else -> 0
        }

    /**
     * Wire major is checked first, so a version mismatch reports UNSUPPORTED_VERSION even when the
     * stream is also wrong.
     */
    @JvmStatic
    fun requireConfigurationFrame(frame: ClientFrame) {
        if (frame.wireMajor != 0)
            throw ProtocolException(
                ProtocolErrorCode.UNSUPPORTED_VERSION,
                "MOD0 header wire major ${frame.wireMajor} is not 0"
            )
        val expectedStream = configurationStream(frame.messageType)
        if (frame.streamId != expectedStream)
            throw ProtocolException(
                ProtocolErrorCode.BAD_FRAME,
                "${frame.messageType} must use configuration stream $expectedStream"
            )
    }

    @JvmStatic
    fun negotiateMaximumFrameBytes(first: Long, second: Long): Int {
        // The two offers are reduced to the smaller one: offers of 30719 and 4096 give 4096.
        // Results outside 1024..30719 throw.
        val negotiated = minOf(first, second)
        if (negotiated !in 1024L..30_719L)
            throw ProtocolException(
                ProtocolErrorCode.UNSUPPORTED_VERSION,
                "Negotiated MOD0 frame limit $negotiated is below revision-0 minimum 1024"
            )
        return negotiated.toInt()
    }

    @JvmStatic
    fun maximumPayloadBytes(frameBytes: Int): Int {
        requireNegotiatedLimit(frameBytes)
        return frameBytes - 40
    }

    /** Profile segment data bytes carried by one frame. */
    @JvmStatic
    fun profileSegmentDataBytes(frameBytes: Int): Int {
        // With frameBytes 1024, the 984 payload bytes less 56 leave 928.
        val payloadDataLimit = maximumPayloadBytes(frameBytes) - 56
        return payloadDataLimit
    }

    /** Blob chunk data limit: at most 24576 bytes, less 84 bytes of chunk framing. */
    @JvmStatic
    fun blobChunkDataBytes(frameBytes: Int): Int = minOf(24_576, maximumPayloadBytes(frameBytes) - 84)

    /** Bytes available for one channel body after its channel key. */
    @JvmStatic
    fun maximumChannelBodyBytes(frameBytes: Int, channelBytes: Int): Int {
        // Overhead is 18 bytes plus the key. With frameBytes 1024 and a 16-byte key, 984 - 34 =
        // 950 bytes remain.
        require(channelBytes in 1..128) { "Channel key length is outside its bound" }
        return maximumPayloadBytes(frameBytes) - (18 + channelBytes)
    }

    /** Bytes available for one config chunk after its channel key. */
    @JvmStatic
    fun maximumConfigChunkBytes(frameBytes: Int, channelBytes: Int): Int {
        require(channelBytes in 1..128) { "Channel key length is outside its bound" }
        // This takes two bytes more overhead than a channel body, so 1024 with a 16-byte key
        // leaves 948.
        return maximumPayloadBytes(frameBytes) - (20 + channelBytes)
    }

    private fun requireNegotiatedLimit(frameBytes: Int) {
        // This is stricter than the codec, which accepts limits from 40. Helpers built on this
        // check reject anything below 1024.
        if (frameBytes !in 1024..30_719)
            throw ProtocolException(
                ProtocolErrorCode.UNSUPPORTED_VERSION,
                "Invalid negotiated MOD0 frame limit $frameBytes"
            )
    }
}
