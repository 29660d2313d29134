/*
 * Serializes protocol values into a byte array capped at a fixed limit, writing integers
 * big-endian and text or binary behind a length prefix. Writes reserve space through
 * requireCapacity, which throws LIMIT_EXCEEDED past the limit and grows the backing array on
 * demand from an initial size of at most 64 KiB. Strings are encoded in place after a reserved
 * prefix gap, and the prefix is then written with the measured byte count. After toBinary or
 * takeByteArray hands the array out, the transferred flag makes requireCapacity fail.
 */
package dev.marrow.modulo.protocol.codec

import dev.marrow.modulo.protocol.Binary
import dev.marrow.modulo.protocol.Digest
import dev.marrow.modulo.protocol.ProtocolErrorCode
import dev.marrow.modulo.protocol.ProtocolException

import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CharsetEncoder
import java.nio.charset.CoderResult
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets
import java.util.UUID

internal class BoundedOutput(maxBytes: Int) : dev.marrow.modulo.common.BoundedOutput {
    private val limit = maxBytes

    init {
        if (maxBytes < 0) throw ProtocolException(ProtocolErrorCode.LIMIT_EXCEEDED, "Negative output limit")
    }

    /**
     * Starts at the limit or 64 KiB, whichever is smaller, so a large limit does not allocate its
     * whole size before anything is written.
     */
    private var bytes = ByteArray(minOf(maxBytes, EAGER_CAPACITY))
    private var position = 0
    /**
     * Set once the array has been handed out, so the receiver's bytes cannot be changed or handed
     * out a second time.
     */
    private var transferred = false
    private var utf8Encoder: CharsetEncoder? = null

    override val remaining: Int get() = limit - position

    override fun writeByte(value: Int) {
        requireCapacity(1)
        // Keeps only the low eight bits with no range check, so 0x1ff writes 0xff; writeU8 is the
        // checked form.
        bytes[position++] = value.toByte()
    }

    override fun writeBool(value: Boolean) {
        super.writeBool(value)
    }

    override fun writeBytes(value: ByteArray) {
        writeRaw(value)
    }

    override fun writeInt(value: Int) {
        // Masking reinterprets a negative Int as unsigned, so -1 becomes 0xffffffff and passes
        // writeU32's range check, whereas writeU32(Int) does not mask and rejects negatives.
        writeU32(value.toLong() and 0xffff_ffffL)
    }

    override fun writeVarInt(value: Int) {
        super.writeVarInt(value)
    }

    override fun writeLong(value: Long) {
        writeU64Bits(value)
    }

    override fun writeString(value: String) {
        super.writeString(value)
    }

    override fun writeUtf8(value: String, maximumBytes: Int) {
        // Every UTF-16 char encodes to at least one byte, so a string longer than the bound can be
        // rejected before encoding.
        if (maximumBytes < 0 || value.length > maximumBytes)
            throw ProtocolException(ProtocolErrorCode.LIMIT_EXCEEDED, "API codec UTF-8 exceeds its declared bound")
        // The text lands after a four-byte gap; writeInt then fills that gap with the count, and
        // position skips over the already encoded bytes.
        val length = encodeStrictUtf8(value, maximumBytes, 4)
        writeInt(length)
        position += length
    }

    fun writeU8(value: Int): BoundedOutput = apply {
        checkRange(value.toLong(), 0xff, "u8")
        requireCapacity(1)
        bytes[position++] = value.toByte()
    }

    fun writeU16(value: Int): BoundedOutput = apply {
        checkRange(value.toLong(), 0xffff, "u16")
        requireCapacity(2)
        bytes[position++] = (value ushr 8).toByte()
        bytes[position++] = value.toByte()
    }

    fun writeU32(value: Long): BoundedOutput = apply {
        checkRange(value, 0xffff_ffffL, "u32")
        requireCapacity(4)
        for (shift in 24 downTo 0 step 8) bytes[position++] = (value ushr shift).toByte()
    }

    fun writeU32(value: Int): BoundedOutput = writeU32(value.toLong())

    fun writeU64Bits(value: Long): BoundedOutput = apply {
        requireCapacity(8)
        for (shift in 56 downTo 0 step 8) bytes[position++] = (value ushr shift).toByte()
    }

    fun writeUuid(value: UUID): BoundedOutput =
        apply { requireCapacity(16); writeU64Bits(value.mostSignificantBits).writeU64Bits(value.leastSignificantBits) }

    fun writeDigest(value: Digest): BoundedOutput =
        apply { requireCapacity(32); position = value.copyInto(bytes, position) }

    fun writeText(value: String, maxBytes: Int): BoundedOutput {
        if (value.contains('\u0000'))
            throw ProtocolException(ProtocolErrorCode.BAD_FRAME, "Text field contains NUL")
        if (maxBytes !in 0..0xffff || value.length > maxBytes)
            throw ProtocolException(ProtocolErrorCode.LIMIT_EXCEEDED, "Text field exceeds its $maxBytes-byte limit")
        val length = encodeStrictUtf8(value, maxBytes, 2)
        writeU16(length)
        position += length
        return this
    }

    fun writeBinaryU32(value: Binary, maxBytes: Int): BoundedOutput {
        if (value.size > maxBytes) throw ProtocolException(
            ProtocolErrorCode.LIMIT_EXCEEDED,
            "Byte string length ${value.size} exceeds limit $maxBytes",
        )
        // Checking prefix and body together keeps a failed write from leaving a length prefix
        // without its bytes.
        requireCapacity(4 + value.size)
        writeU32(value.size.toLong())
        return writeRaw(value)
    }

    fun writeRaw(value: Binary): BoundedOutput =
        apply { requireCapacity(value.size); position = value.copyInto(bytes, position) }

    fun writeRaw(value: ByteArray): BoundedOutput = apply {
        requireCapacity(value.size)
        value.copyInto(bytes, position)
        position += value.size
    }

    fun toByteArray(): ByteArray = bytes.copyOf(position)

    internal fun takeByteArray(): ByteArray {
        check(!transferred) { "Encoded output was already transferred" }
        check(position == limit) { "Only an exactly-filled output may be transferred" }
        transferred = true
        // A full array is returned without copying, which is why transferred must block any later
        // write into it.
        return if (position == bytes.size) bytes else bytes.copyOf(position)
    }

    fun toBinary(): Binary {
        check(!transferred) { "Encoded output was already transferred" }
        transferred = true
        val owned = if (position == bytes.size) bytes else bytes.copyOf(position)
        return Binary.takeOwnership(owned)
    }

    private fun requireCapacity(length: Int) {
        check(!transferred) { "Encoded output was already transferred" }
        // Comparing against limit - position rather than computing position + length avoids Int
        // overflow, and a negative length is rejected as well.
        if (length < 0 || length > limit - position)
            throw ProtocolException(ProtocolErrorCode.LIMIT_EXCEEDED, "Encoded output exceeds fixed $limit-byte limit")
        val needed = position + length
        // Growth doubles, capped at the limit and never below what is needed: with limit 200000,
        // size 65536 and need 70000 the new size is 131072. Doubling in Long keeps it from
        // overflowing.
        if (needed > bytes.size) bytes =
            bytes.copyOf(
                kotlin.math.max(needed, minOf(limit.toLong(), bytes.size * 2L).toInt()),
            )
    }

    private fun checkRange(value: Long, maximum: Long, type: String) {
        if (value !in 0..maximum)
            throw ProtocolException(ProtocolErrorCode.BAD_FRAME, "$type value out of range: $value")
    }

    private fun strictUtf8Encoder(): CharsetEncoder {
        val existing = utf8Encoder
        // Reset clears state left by the previous string before the encoder is reused.
        if (existing != null) return existing.reset()
        return StandardCharsets.UTF_8.newEncoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .also { utf8Encoder = it }
    }

    // Encodes directly into the buffer after a reserved length prefix and returns the encoded byte count.
    private fun encodeStrictUtf8(value: String, maximumBytes: Int, prefixBytes: Int): Int {
        if (maximumBytes < 0) throw ProtocolException(ProtocolErrorCode.LIMIT_EXCEEDED, "Negative UTF-8 bound")
        requireCapacity(prefixBytes)
        // The window is the smallest of the declared bound, three bytes per UTF-16 char, and the
        // space after the prefix; "héllo" with bound 100 and ample room gives 15. Three bytes per
        // char is enough because a surrogate pair spans two chars and encodes to four bytes.
        val window = minOf(maximumBytes.toLong(), value.length * 3L, (remaining - prefixBytes).toLong()).toInt()
        // The array must be grown before wrapping, since the ByteBuffer is tied to the current
        // array.
        requireCapacity(prefixBytes + window)
        val start = position + prefixBytes
        val encoded = ByteBuffer.wrap(bytes, start, window)
        val encoder = strictUtf8Encoder()
        var result: CoderResult = encoder.encode(CharBuffer.wrap(value), encoded, true)
        if (result.isError) try {
            result.throwException()
        } catch (exception: CharacterCodingException) {
            throw ProtocolException(ProtocolErrorCode.BAD_FRAME, "Invalid UTF-16 text", exception)
        }
        // Overflow means the text needs more bytes than the window, that is, more than the bound
        // or the space left.
        if (result.isOverflow)
            throw ProtocolException(ProtocolErrorCode.LIMIT_EXCEEDED, "Encoded text exceeds its $maximumBytes-byte limit")
        result = encoder.flush(encoded)
        if (result.isError || result.isOverflow)
            throw ProtocolException(ProtocolErrorCode.LIMIT_EXCEEDED, "Encoded text exceeds its $maximumBytes-byte limit")
        // Position is not advanced here; the caller writes the prefix and then adds this count.
        return encoded.position() - start
    }

    private companion object {
        const val EAGER_CAPACITY = 64 * 1024
    }
}
