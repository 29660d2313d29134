package dev.marrow.modulo.common

/** Destination-specific bounded output exposed during encode. */
interface BoundedOutput {
    /** Bytes still writable to this output. */
    val remaining: Int

    /** Writes one byte. */
    fun writeByte(value: Int)

    /** Writes an exact byte array. */
    fun writeBytes(value: ByteArray)

    /** Writes a four-byte signed integer. */
    fun writeInt(value: Int)

    /** Writes an eight-byte signed integer. */
    fun writeLong(value: Long)

    /** Writes a length-prefixed string whose UTF-8 bytes do not exceed [maximumBytes]. */
    fun writeUtf8(
        value: String,
        maximumBytes: Int,
    )

    /** Writes a strict one-byte boolean where false is 0 and true is 1. */
    fun writeBool(value: Boolean) {
        // This mirrors readBool, which rejects any byte other than 0 or 1.
        writeByte(if (value) 1 else 0)
    }

    /** Writes a non-negative Minecraft-compatible little-endian base-128 VarInt. */
    fun writeVarInt(value: Int) {
        // Negative values are refused here, so every written VarInt reads back as the same
        // non-negative value.
        require(value >= 0) { "writeVarInt requires a non-negative value" }
        var remainder = value
        // For example, 300 writes 0xAC and then 0x02. Values below 128 take a single byte, and
        // Int.MAX_VALUE takes five.
        while (remainder >= 0x80) {
            writeByte(remainder and 0x7f or 0x80)
            remainder = remainder ushr 7
        }
        writeByte(remainder)
    }

    /** Writes a string using the shared 4096-byte default. */
    fun writeString(value: String) {
        writeUtf8(value, DEFAULT_STRING_BYTES)
    }

    companion object {
        /** Shared default for bounded Modulo strings. */
        const val DEFAULT_STRING_BYTES: Int = 4096
    }
}
