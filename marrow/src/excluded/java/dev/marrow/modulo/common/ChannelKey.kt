package dev.marrow.modulo.common

/**
 * Typed declaration for one subsystem-authored payload exchange.
 *
 * @property id Canonical versioned channel name.
 * @property codec Payload codec.
 * @property maximumEncodedBytes Maximum transmitted bytes.
 * @property maximumDecodedAllocationBytes Decode allocation ceiling.
 * @property direction Direction the channel carries messages in.
 * @property configCapable Whether the channel may run during connection configuration.
 */
class ChannelKey<T> @JvmOverloads constructor(
    val id: ChannelId,
    val codec: Codec<T>,
    val maximumEncodedBytes: Int,
    val maximumDecodedAllocationBytes: Int,
    val direction: ChannelDirection,
    val configCapable: Boolean = false,
) {
    init {
        val maximumMessageBytes =
            if (configCapable) MAXIMUM_CONFIG_MESSAGE_BYTES else MAXIMUM_CHANNEL_BYTES
        // The encoded ceiling depends on configCapable. The same maximumEncodedBytes above 30,533
        // is valid only for configuration-capable keys, up to 1 MiB.
        require(maximumEncodedBytes in 1..maximumMessageBytes) {
            "maximumEncodedBytes must be in 1..$maximumMessageBytes"
        }
        // The decoded ceiling is bounded separately from the encoded size, at most 64 MiB, so
        // decode can allocate more than was sent.
        require(maximumDecodedAllocationBytes in 1..MAXIMUM_DECODED_ALLOCATION_BYTES) {
            "maximumDecodedAllocationBytes must be in 1..$MAXIMUM_DECODED_ALLOCATION_BYTES"
        }
    }

    /**
     * Codecs compare by identity, so keys with equal fields but separate codec instances are
     * unequal.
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
        // identityHashCode matches the identity comparison in equals, so equal keys always hash
        // alike.
        result = 31 * result + System.identityHashCode(codec)
        result = 31 * result + maximumEncodedBytes
        result = 31 * result + maximumDecodedAllocationBytes
        result = 31 * result + direction.hashCode()
        return 31 * result + configCapable.hashCode()
    }

    /**
     * Only the id is shown, so keys with different limits can print the same.
     */
    override fun toString(): String = "ChannelKey($id)"

    companion object {
        /** Encoded-message ceiling for channels outside configuration. */
        const val MAXIMUM_CHANNEL_BYTES: Int = 30_533

        /** 1 MiB encoded-message ceiling for configuration-capable channels. */
        const val MAXIMUM_CONFIG_MESSAGE_BYTES: Int = 1_048_576

        /** Upper bound for a key's decoded allocation ceiling. */
        const val MAXIMUM_DECODED_ALLOCATION_BYTES: Int = 64 * 1024 * 1024

        /** Default encoded-message budget. */
        const val DEFAULT_ENCODED_BYTES: Int = 8192
    }
}
