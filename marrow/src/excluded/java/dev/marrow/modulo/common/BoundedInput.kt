package dev.marrow.modulo.common

/** Destination-specific bounded input exposed during decode. */
interface BoundedInput {
    /** Bytes not yet consumed from this input. */
    val remaining: Int

    /** Reads one unsigned byte. */
    fun readUnsignedByte(): Int
    /** Reads exactly [length] bytes. */
    fun readBytes(length: Int): ByteArray
    /** Reads one four-byte signed integer. */
    fun readInt(): Int
    /** Reads one eight-byte signed integer. */
    fun readLong(): Long
    /** Reads a length-prefixed UTF-8 string whose bytes do not exceed [maximumBytes]. */
    fun readUtf8(maximumBytes: Int): String

    /** Records [bytes] of caller-owned decoded allocation against the destination limit. */
    fun reserveDecodedAllocation(bytes: Int)
    /** Fails unless every byte has been consumed. */
    fun requireExhausted()

    /** Reads a strict one-byte boolean where 0 is false and 1 is true. */
    fun readBool(): Boolean =
        when (val value = readUnsignedByte()) {
            // Only 0 and 1 are accepted, so each boolean has exactly one valid encoding.
            0 -> false
            1 -> true
            else -> throw IllegalArgumentException("Boolean byte must be 0 or 1, got $value")
        }

    /** Reads a Minecraft-compatible little-endian base-128 VarInt. */
    fun readVarInt(): Int {
        var value = 0
        var bits = 0
        do {
            val current = readUnsignedByte()
            // The fifth byte lands at bit 28, so only its low four bits fit in an Int; any bit in
            // 0x78 would overflow 32 bits.
            if (bits == 28 && current and 0x78 != 0) {
                throw IllegalArgumentException("VarInt exceeds 32 bits")
            }
            // For example, bytes 0xAC 0x02 give 0x2C or (0x02 shl 7), which is 300.
            value = value or ((current and 0x7f) shl bits)
            if (current and 0x80 == 0) return value
            bits += 7
        } while (bits < 35)
        throw IllegalArgumentException("VarInt exceeds five bytes")
    }

    /** Reads a VarInt that cannot exceed [maximum]. */
    fun readVarInt(maximum: Int): Int {
        val value = readVarInt()
        // The bound is checked after the bytes are consumed, so a rejected value still advances
        // the input.
        require(value <= maximum) { "VarInt $value exceeds maximum $maximum" }
        return value
    }

    /** Reads a string using the shared 4096-byte default. */
    fun readString(): String = readUtf8(BoundedOutput.DEFAULT_STRING_BYTES)
}
