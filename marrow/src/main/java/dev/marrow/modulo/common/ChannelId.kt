/*
 * Wraps a channel name that must match CHANNEL_ID_PATTERN and stay within 128 characters, and
 * fails at construction otherwise; ordering and toString use the raw string.
 */
package dev.marrow.modulo.common

/** A validated channel identifier. */
public data class ChannelId(val value: String) : Comparable<ChannelId> {
    init {
        require(CHANNEL_ID_PATTERN.matches(value)) { "Invalid channel ID: $value" }
        require(value.length <= CHANNEL_ID_MAX_BYTES) { "Channel ID exceeds $CHANNEL_ID_MAX_BYTES bytes" }
    }

    override fun compareTo(other: ChannelId): Int = value.compareTo(other.value)

    override fun toString(): String = value

    public companion object {
        public const val CHANNEL_ID_MAX_BYTES: Int = 128
    }
}
