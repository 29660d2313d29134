/*
 * Writes typed values into one size-capped envelope, with default encodings for booleans, VarInts
 * and strings built on the primitive writes.
 */
package dev.marrow.modulo.common

/**
 * Bounded writes into one declared-maximum envelope.
 */
public interface BoundedOutput {
    public val remaining: Int

    public fun writeByte(value: Int)

    public fun writeBytes(value: ByteArray)

    public fun writeInt(value: Int)

    public fun writeLong(value: Long)

    public fun writeUtf8(value: String, maximumBytes: Int)

    public fun writeBool(value: Boolean) {
        writeByte(if (value) 1 else 0)
    }

    /**
     * Emits seven-bit groups, lowest first, and sets 0x80 on all but the last, so 300 becomes 0xAC
     * then 0x02, which BoundedInput.readVarInt reads back.
     */
    public fun writeVarInt(value: Int) {
        require(value >= 0) { "writeVarInt requires a non-negative value" }
        var remainder = value
        while (remainder >= 0x80) {
            writeByte((remainder and 0x7F) or 0x80)
            remainder = remainder ushr 7
        }
        writeByte(remainder)
    }

    public fun writeString(value: String) {
        writeUtf8(value, remaining)
    }
}
