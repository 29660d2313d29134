/*
 * Reads big-endian integers, byte ranges and length-prefixed UTF-8 strings from a fixed array
 * through one advancing cursor, failing with IllegalArgumentException when too few bytes remain. A
 * separate budget, shared by readBytes and readUtf8, caps how many bytes a whole decode may copy
 * out.
 */
package dev.marrow.modulo.common.content

import dev.marrow.modulo.common.BoundedInput

class ByteArrayBoundedInput(
    private val bytes: ByteArray,
    allocationBudget: Int,
) : BoundedInput {
    private var position = 0
    /**
     * Counts down with each reservation and cannot go below zero, because the check runs before
     * the subtraction.
     */
    private var budget = allocationBudget

    override val remaining: Int get() = bytes.size - position

    override fun readUnsignedByte(): Int {
        require(remaining >= 1) { "Payload is truncated" }
        // Masking undoes sign extension, so byte -16 yields 240.
        return bytes[position++].toInt() and 0xff
    }

    override fun readBytes(length: Int): ByteArray {
        // Checking for a negative length first keeps a bad length from passing the remaining test.
        require(length >= 0 && remaining >= length) { "Payload is truncated" }
        reserveDecodedAllocation(length)
        return bytes.copyOfRange(position, position + length).also { position += length }
    }

    /**
     * The first byte is most significant, so bytes 00 00 01 02 give 258.
     */
    override fun readInt(): Int =
        (readUnsignedByte() shl 24) or
            (readUnsignedByte() shl 16) or
            (readUnsignedByte() shl 8) or
            readUnsignedByte()

    override fun readLong(): Long =
        (readInt().toLong() shl 32) or
            (readInt().toLong() and 0xffff_ffffL)

    override fun readUtf8(maximumBytes: Int): String {
        val length = readVarInt(maximumBytes)
        require(remaining >= length) { "Payload is truncated" }
        reserveDecodedAllocation(length)
        return String(bytes, position, length, Charsets.UTF_8).also { position += length }
    }

    override fun reserveDecodedAllocation(bytes: Int) {
        require(bytes >= 0) { "Allocation reservation must be non-negative" }
        // Both values are non-negative here, so the subtraction cannot overflow.
        require(budget - bytes >= 0) { "Decode exceeds its allocation budget" }
        budget -= bytes
    }

    override fun requireExhausted() {
        require(remaining == 0) { "Payload carries $remaining unread bytes" }
    }
}
