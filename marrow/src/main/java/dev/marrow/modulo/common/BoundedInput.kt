/*
 * Reads typed values from one size-capped envelope; implementers supply the byte, integer, UTF-8
 * and budget primitives, and the default methods build booleans, VarInts and strings from them.
 */
package dev.marrow.modulo.common

/**
 * Bounded reads from one declared-maximum envelope.
 */
public interface BoundedInput {
    public val remaining: Int

    public fun readUnsignedByte(): Int

    public fun readBytes(length: Int): ByteArray

    public fun readInt(): Int

    public fun readLong(): Long

    public fun readUtf8(maximumBytes: Int): String

    /**
     * Charges decoder-owned retained bytes against this message's decoded
     * allocation budget.
     */
    public fun reserveDecodedAllocation(bytes: Int)

    public fun requireExhausted()

    /**
     * Any byte other than 0 or 1 is rejected rather than read as true.
     */
    public fun readBool(): Boolean =
        when (val value = readUnsignedByte()) {
            0 -> false
            1 -> true
            else -> throw IllegalArgumentException("Boolean byte must be 0 or 1, got $value")
        }

    /**
     * Reads seven-bit groups, lowest first, while the high bit is set, so 0xAC 0x02 gives 44 + (2
     * shl 7) = 300. The fifth byte may only fill bits 28 to 30, which rejects negative results,
     * and a sixth byte is rejected.
     */
    public fun readVarInt(): Int {
        var result = 0
        var shift = 0
        while (true) {
            val value = readUnsignedByte()
            val payload = value and 0x7F
            if (shift == 28 && payload and 0x78 != 0) {
                throw IllegalArgumentException("VarInt exceeds 32 bits")
            }
            result = result or (payload shl shift)
            if (value and 0x80 == 0) return result
            shift += 7
            if (shift >= 35) throw IllegalArgumentException("VarInt exceeds five bytes")
        }
    }

    public fun readVarInt(maximum: Int): Int = readVarInt().also {
        if (it > maximum) throw IllegalArgumentException("VarInt $it exceeds maximum $maximum")
    }

    /**
     * Uses every unread byte as the string's limit.
     */
    public fun readString(): String = readUtf8(remaining)
}
