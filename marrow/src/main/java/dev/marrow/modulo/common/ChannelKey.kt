/*
 * Binds a channel ID to its codec, direction and size limits, and checks those limits when built;
 * the internal constructor is reached through channel and configChannel, and equality compares the
 * codec by identity.
 */
package dev.marrow.modulo.common

/**
 * A typed Modulo channel with an encoded-size limit and a decoded-allocation
 * budget.
 */
public class ChannelKey<T> internal constructor(
    public val id: ChannelId,
    public val codec: Codec<T>,
    public val maximumEncodedBytes: Int,
    public val maximumDecodedAllocationBytes: Int,
    public val direction: ChannelDirection,
    public val configCapable: Boolean = false,
) {
    init {
        // Plain channels cap encoding at 30,535 bytes, config-capable clientbound ones at
        // Int.MAX_VALUE, and other config-capable ones at 1,048,576.
        val decodeCeiling =
                when {
                    !configCapable -> MAXIMUM_CHANNEL_BYTES
                    direction == ChannelDirection.CLIENTBOUND -> Int.MAX_VALUE
                    else -> MAXIMUM_CONFIG_MESSAGE_BYTES
                }
        require(maximumEncodedBytes in 1..decodeCeiling) {
            "maximumEncodedBytes must be in 1..$decodeCeiling"
        }
        require(maximumDecodedAllocationBytes >= 1) {
            "maximumDecodedAllocationBytes must be positive"
        }
    }

    /**
     * Two keys with equal fields but distinct codec instances are unequal, since the codec is
     * compared with ===.
     */
    override fun equals(other: Any?): Boolean =
        other is ChannelKey<*> &&
                id == other.id &&
                codec === other.codec &&
                maximumEncodedBytes == other.maximumEncodedBytes &&
                maximumDecodedAllocationBytes == other.maximumDecodedAllocationBytes &&
                direction == other.direction &&
                configCapable == other.configCapable

    override fun hashCode(): Int {
        var result = id.hashCode()
        // identityHashCode mirrors the === codec check in equals, so equal keys always hash alike.
        result = 31 * result + System.identityHashCode(codec)
        result = 31 * result + maximumEncodedBytes
        result = 31 * result + maximumDecodedAllocationBytes
        result = 31 * result + direction.hashCode()
        result = 31 * result + configCapable.hashCode()
        return result
    }

    override fun toString(): String = "ChannelKey($id)"

    public companion object {
        public const val MAXIMUM_CHANNEL_BYTES: Int = 30_535
        public const val MAXIMUM_CONFIG_MESSAGE_BYTES: Int = 1_048_576
    }
}
