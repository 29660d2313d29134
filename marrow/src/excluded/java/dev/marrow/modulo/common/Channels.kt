package dev.marrow.modulo.common

const val MAXIMUM_PENDING_CALLBACKS: Int = 64

// Decoding may allocate three encoded payloads, capped at 64 MiB.
@JvmOverloads
fun <T : Any> channel(
    id: String,
    codec: Codec<T>,
    maximumEncodedBytes: Int = 8 * 1024,
    direction: ChannelDirection = ChannelDirection.BIDIRECTIONAL,
): ChannelKey<T> =
    ChannelKey(
        id = ChannelId(id),
        codec = codec,
        maximumEncodedBytes = maximumEncodedBytes,
        maximumDecodedAllocationBytes = minOf(maximumEncodedBytes.toLong() * 3, 64L * 1024 * 1024).toInt(),
        direction = direction,
    )

/**
 * Same limits as channel, but the key gets configCapable = true. The default 8 KiB gives 24 KiB
 * decoded allocation.
 * The Long product avoids Int overflow before the 64 MiB cap applies.
 */
@JvmOverloads
fun <T : Any> configChannel(
    id: String,
    codec: Codec<T>,
    maximumEncodedBytes: Int = 8 * 1024,
    direction: ChannelDirection = ChannelDirection.BIDIRECTIONAL,
): ChannelKey<T> =
    ChannelKey(
        id = ChannelId(id),
        codec = codec,
        maximumEncodedBytes = maximumEncodedBytes,
        maximumDecodedAllocationBytes = minOf(maximumEncodedBytes.toLong() * 3, 64L * 1024 * 1024).toInt(),
        direction = direction,
        configCapable = true,
    )
