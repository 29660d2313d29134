/*
 * Collects encoded bytes in memory up to maximumBytes. Integers are written big-endian, and
 * strings as a varint byte length followed by UTF-8. Each write checks its full size before
 * touching the buffer, so an oversized write throws and earlier output stays intact.
 */
package dev.marrow.modulo.common.content

import dev.marrow.modulo.common.BoundedOutput

import java.io.ByteArrayOutputStream

class ByteArrayBoundedOutput(
  private val maximumBytes: Int,
) : BoundedOutput
{
  private val buffer = ByteArrayOutputStream()

  override val remaining: Int
    get() = maximumBytes - buffer.size()

  private fun reserve(bytes: Int) {
    require(bytes >= 0 && bytes <= remaining) { "Encoded payload exceeds $maximumBytes bytes" }
  }

  override fun writeByte(value: Int) {
    reserve(1)
    buffer.write(value and 0xFF)
  }

  override fun writeBytes(value: ByteArray) {
    reserve(value.size)
    buffer.write(value, 0, value.size)
  }

  override fun writeInt(value: Int) {
    reserve(4)
    // ByteArrayOutputStream.write keeps only the low eight bits, so each shift emits one byte,
    // most significant first.
    buffer.write(value ushr 24)
    buffer.write(value ushr 16)
    buffer.write(value ushr 8)
    buffer.write(value)
  }

  override fun writeLong(value: Long) {
    reserve(8)
    writeInt((value ushr 32).toInt())
    writeInt(value.toInt())
  }

  override fun writeUtf8(value: String, maximumBytes: Int) {
    // The character count is a lower bound on the UTF-8 size, so this rejects clear overflows
    // before encoding.
    require(
      maximumBytes >= 0 &&
        value.length <= maximumBytes &&
        value.length < remaining,
    ) { "UTF-8 payload exceeds its encoded bound" }
    val encoded = value.encodeToByteArray(throwOnInvalidSequence = true)
    require(encoded.size <= maximumBytes) { "UTF-8 payload exceeds $maximumBytes bytes" }
    var prefixBytes = 1
    var length = encoded.size
    // Counts varint prefix bytes at seven bits each: a 200-byte string needs 2 prefix bytes, so
    // 202 bytes must fit in remaining.
    while (length >= 0x80) {
      prefixBytes += 1
      length = length ushr 7
    }
    require(encoded.size <= remaining - prefixBytes) {
      "UTF-8 payload exceeds its encoded bound"
    }
    writeVarInt(encoded.size)
    buffer.write(encoded, 0, encoded.size)
  }

  fun toByteArray(): ByteArray = buffer.toByteArray()
}
