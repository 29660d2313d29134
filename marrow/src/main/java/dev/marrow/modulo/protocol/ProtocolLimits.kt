/*
 * Shared constants for protocol versioning and for size bounds on frames, blob transfers, channel
 * keys, config messages and diagnostics, read by validators such as BlobChunk.
 */
package dev.marrow.modulo.protocol

object ProtocolLimits {
    const val MINECRAFT_PROTOCOL_26_2 = 776
    const val JAVA_FEATURE = 25
    const val WIRE_MAJOR = 0
    const val WIRE_REVISION = 7
    const val PACKAGE_ABI = 0
    const val MODULO_VERSION_MAX_BYTES = 64
    const val HELLO_BUILD_ID_MAX_BYTES = 128
    const val CLIENT_FRAME_HEADER_BYTES = 40
    const val CLIENT_FRAME_MIN_NEGOTIATED_BYTES = 1024
    const val CLIENT_FRAME_MAX_BYTES = 30719
    const val CLIENT_PROFILE_SEGMENT_FIXED_BYTES = 56

    const val CLIENT_BLOB_CHUNK_FIXED_BYTES = 84

    const val CLIENT_BLOB_CHUNK_BYTES = 24576
    const val CLIENT_TRANSFER_WINDOW_MAX = 32

    const val TRANSFER_PIPELINED_ENTRIES_MAX = 2
    const val PROFILE_BLOBS_MAX = 3067
    const val CHANNEL_KEY_MAX_BYTES = 128
    const val CONFIG_MESSAGE_MAX_BYTES = 1_048_576
    const val CONFIG_MESSAGES_IN_FLIGHT_MAX = 1
    const val SYNC_DIAGNOSTIC_MAX_CHARACTERS = 512
    /**
     * A UTF-16 char encodes to at most three UTF-8 bytes (a surrogate pair, two chars, to four),
     * so 512 chars give a 1536-byte cap.
     */
    const val SYNC_DIAGNOSTIC_MAX_UTF8_BYTES = SYNC_DIAGNOSTIC_MAX_CHARACTERS * 3
}
