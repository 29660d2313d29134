package dev.marrow.modulo.common

/** Extension-authored channel name, such as `mine/craft/claim_mine/v1`. */
data class ChannelId(val value: String) : Comparable<ChannelId> {
    /** Unsigned schema component after the final `/v`. */
    val schemaVersion: Int

    init {
        require(value.matches(CHANNEL_ID_PATTERN)) { "Invalid channel ID: $value" }
        // The check counts UTF-16 chars, which equals UTF-8 bytes only for ASCII text.
        require(value.length <= CHANNEL_ID_MAX_BYTES) {
            "Channel ID exceeds 128 bytes"
        }
        // toIntOrNull gives null for non-digits or values beyond Int, and both cases share the u16
        // message.
        val parsedSchemaVersion =
            requireNotNull(value.substringAfterLast("/v").toIntOrNull()) {
                "Channel schema version is outside u16: $value"
            }
        schemaVersion = parsedSchemaVersion
        // For example, an ID ending in /v1 has version 1, while /v0 and /v65536 fail.
        require(schemaVersion in 1..0xffff) {
            "Channel schema version is outside u16: $value"
        }
    }

    override fun compareTo(other: ChannelId): Int = value.compareTo(other.value)

    override fun toString(): String = value

    companion object {
        /** Length limit for a canonical channel ID. */
        const val CHANNEL_ID_MAX_BYTES: Int = 128
    }
}
