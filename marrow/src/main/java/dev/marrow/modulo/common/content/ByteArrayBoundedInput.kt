/*
 * Reads big-endian integers, byte arrays and length-prefixed UTF-8 from one array by advancing a
 * cursor, and throws IllegalArgumentException on truncation. Each read that returns a new array or
 * string first charges its length to the allocation budget through reserveDecodedAllocation.
 * DataEnvelopes finishes with requireExhausted to reject unread bytes.
 */
package dev.marrow.modulo.common.content

import dev.marrow.modulo.common.BoundedInput

/** Owns one encoded buffer, its read position, and a Codec decode budget. */
class ByteArrayBoundedInput(
  private val bytes: ByteArray,
  allocationBudget: Int,
) : BoundedInput
{
  private var position = 0
  private var budget = allocationBudget

  override val remaining: Int
    get() = bytes.size - position

  override fun readUnsignedByte(): Int {
    require(remaining >= 1) { "Payload is truncated" }
    // Masking with 0xFF turns the signed JVM byte into 0..255, so byte -1 reads as 255.
    return bytes[position++].toInt() and 0xFF
  }

  override fun readBytes(length: Int): ByteArray {
    require(length >= 0 && remaining >= length) { "Payload is truncated" }
    reserveDecodedAllocation(length)
    return bytes.copyOfRange(position, position + length).also { position += length }
  }

  override fun readInt(): Int {
    return (readUnsignedByte() shl 24) or
      (readUnsignedByte() shl 16) or
      (readUnsignedByte() shl 8) or
      readUnsignedByte()
  }

  override fun readLong(): Long {
    // The low word is masked so that a negative second Int does not sign-extend over the high 32
    // bits.
    return (readInt().toLong() shl 32) or (readInt().toLong() and 0xFFFF_FFFFL)
  }

  override fun readUtf8(maximumBytes: Int): String {
    val length = readVarInt(maximumBytes)
    require(remaining >= length) { "Payload is truncated" }
    reserveDecodedAllocation(length)
    return bytes.decodeToString(position, position + length, throwOnInvalidSequence = true)
      .also { position += length }
  }

  override fun reserveDecodedAllocation(bytes: Int) {
    require(bytes >= 0) { "Allocation reservation must be non-negative" }
    // The check runs before the subtraction, so a failed reservation leaves the budget unchanged.
    require(budget - bytes >= 0) { "Decode exceeds its allocation budget" }
    budget -= bytes
  }

  override fun requireExhausted() {
    require(remaining == 0) { "Payload carries $remaining unread bytes" }
  }
}
