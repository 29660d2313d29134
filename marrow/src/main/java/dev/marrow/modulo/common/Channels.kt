/*
 * Builds ChannelKey instances from a string ID and derives the decoded-allocation budget from the
 * encoded limit; channel defaults to the plain 30,535-byte ceiling and configChannel to the
 * 1,048,576-byte configuration ceiling.
 */
package dev.marrow.modulo.common

/** The bound on queued callback batches. */
public const val MAXIMUM_PENDING_CALLBACKS: Int = 64

@JvmOverloads
public fun <T> channel(
    id: String,
    codec: Codec<T>,
    maximumEncodedBytes: Int = ChannelKey.MAXIMUM_CHANNEL_BYTES,
    direction: ChannelDirection = ChannelDirection.BIDIRECTIONAL,
): ChannelKey<T> {
    return ChannelKey(
        ChannelId(id),
            codec,
            maximumEncodedBytes,
            decodedAllocationBudget(maximumEncodedBytes),
            direction,
            configCapable = false,
    )
}

/**
 * Declares a configuration-capable channel, which is allowed the larger
 * configuration message ceiling.
 */
@JvmOverloads
public fun <T> configChannel(
    id: String,
    codec: Codec<T>,
    maximumEncodedBytes: Int = ChannelKey.MAXIMUM_CONFIG_MESSAGE_BYTES,
    direction: ChannelDirection = ChannelDirection.BIDIRECTIONAL,
): ChannelKey<T> =
        ChannelKey(
                ChannelId(id),
                codec,
                maximumEncodedBytes,
                decodedAllocationBudget(maximumEncodedBytes),
                direction,
                configCapable = true,
        )

/**
 * Allows three decoded bytes per encoded byte, computed as a Long and clamped: 30,535 gives
 * 91,605, while Int.MAX_VALUE stays Int.MAX_VALUE instead of overflowing.
 */
private fun decodedAllocationBudget(maximumEncodedBytes: Int): Int =
    minOf(maximumEncodedBytes.toLong() * 3L, Int.MAX_VALUE.toLong()).toInt()
