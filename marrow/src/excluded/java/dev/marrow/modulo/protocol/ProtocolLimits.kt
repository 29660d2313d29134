/*
 * Numeric bounds shared across the protocol: version numbers, frame and chunk sizes, counts for
 * profiles, blobs and channels, and byte caps on values.
 */
package dev.marrow.modulo.protocol

object ProtocolLimits {
    const val MINECRAFT_PROTOCOL_26_2: Int = 776
    const val JAVA_FEATURE: Int = 25
    const val WIRE_MAJOR: Int = 0
    const val WIRE_REVISION: Int = 4
    const val PACKAGE_ABI: Int = 0

    const val MODULO_VERSION_MAX_BYTES: Int = 64
    const val HELLO_BUILD_ID_MAX_BYTES: Int = 128

    const val CLIENT_FRAME_HEADER_BYTES: Int = 40
    const val CLIENT_FRAME_MIN_NEGOTIATED_BYTES: Int = 1024
    /**
     * Evaluates to 30719 (32767 minus 2048), so frames stay below the signed 16-bit maximum.
     */
    const val CLIENT_FRAME_MAX_BYTES: Int = Short.MAX_VALUE - 2048
    const val CLIENT_PROFILE_SEGMENT_FIXED_BYTES: Int = 56
    const val CLIENT_BLOB_CHUNK_FIXED_BYTES: Int = 84
    /**
     * 24576 bytes; with the 84 fixed chunk bytes that makes 24660, within CLIENT_FRAME_MAX_BYTES.
     */
    const val CLIENT_BLOB_CHUNK_BYTES: Int = 24 * 1024
    const val CLIENT_TRANSFER_WINDOW_MAX: Int = 32
    const val TRANSFER_PIPELINED_ENTRIES_MAX: Int = 2

    const val PROFILE_LOGICAL_MAX_BYTES: Int = 1 * 1024 * 1024
    const val PROFILE_SEGMENTS_MAX: Int = 64
    const val PROFILE_PACKAGES_MAX: Int = 128
    const val PROFILE_DEPENDENCY_EDGES_MAX: Int = 1024

    const val PROFILE_BLOBS_MAX: Int = 3067
    const val BLOB_MAX_BYTES: Int = 128 * 1024 * 1024
    const val LIBRARY_MAX_BYTES: Int = 16 * 1024 * 1024
    const val PROFILE_LIBRARIES_MAX: Int = 512
    const val LOGICAL_STREAMS_MAX: Int = 256

    const val CHANNELS_PER_EXTENSION_MAX: Int = 128
    const val CHANNEL_KEY_MAX_BYTES: Int = 128
    const val CONFIG_MESSAGE_MAX_BYTES: Int = 1 * 1024 * 1024
    const val CONFIG_MESSAGES_IN_FLIGHT_MAX: Int = 1
    const val GATE_QUEUED_BYTES_MAX: Int = 1 * 1024 * 1024
    const val SYNC_DIAGNOSTIC_MAX_CHARACTERS: Int = 512
    /**
     * Allows three UTF-8 bytes per char, so 512 characters give 1536 bytes. That covers any single
     * UTF-16 char, and a surrogate pair takes four bytes for two chars.
     */
    const val SYNC_DIAGNOSTIC_MAX_UTF8_BYTES: Int =
        SYNC_DIAGNOSTIC_MAX_CHARACTERS * 3

    /**
     * 16777216 bytes; Binary.copyOf and takeOwnership reject larger arrays.
     */
    const val BINARY_VALUE_MAX_BYTES: Int = 16 * 1024 * 1024
    const val REGISTRY_DELTA_MAX_BYTES: Int = 4 * 1024 * 1024
    const val PACK_ARCHIVE_MAX_BYTES: Int = 128 * 1024 * 1024
}
