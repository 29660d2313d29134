/*
 * Encodes protocol values big-endian into a single fixed-size byte array whose capacity is set at
 * construction, advancing one write cursor and rejecting any write that would overrun it. Integer,
 * UUID, digest, length-prefixed text and binary writers all pass through one capacity check before
 * touching the array. Text goes through one cached strict UTF-8 encoder that refuses malformed
 * input and output past a byte bound. Once the array is handed out by takeByteArray or toBinary,
 * the transferred flag makes every later write and transfer fail.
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

/** Fixed-capacity deterministic encoding output. */
class BoundedOutput(maxBytes: Int) : dev.marrow.modulo.common.BoundedOutput {
    /**
     * Allocated once at full capacity and never grown; only indices below position hold meaningful
     * bytes.
     */
    private val bytes: ByteArray
    private var position = 0
    /**
     * Set when the array is handed out, because the array may then be shared and further writes
     * would corrupt it.
     */
    private var transferred = false
    /**
     * Created lazily and reused across text writes.
     */
    private var utf8Encoder: CharsetEncoder? = null

    init {
        // Zero is accepted and yields an output that rejects every non-empty write.
        if (maxBytes !in 0..16_777_216) {
            throw ProtocolException(
                ProtocolErrorCode.LIMIT_EXCEEDED,
                "Output limit is outside protocol memory bounds",
            )
        }
        bytes = ByteArray(maxBytes)
    }

    /** Number of meaningful bytes. */
    val size: Int
        get() = position

    /** Unwritten fixed capacity in bytes. */
    override val remaining: Int
        get() = bytes.size - position

    override fun writeByte(value: Int) {
        requireCapacity(1)
        bytes[position++] = value.toByte()
    }

    override fun writeBytes(value: ByteArray) {
        writeRaw(value)
    }

    override fun writeInt(value: Int) {
        // Masking reinterprets the Int as unsigned, so -1 becomes 0xffffffff and passes the u32
        // range check.
        writeU32(value.toLong() and 0xffff_ffffL)
    }

    override fun writeLong(value: Long) {
        writeU64Bits(value)
    }

    override fun writeUtf8(value: String, maximumBytes: Int) {
        // A string longer than the bound is rejected before encoding, because every UTF-16 char
        // encodes to at least one byte.
        if (maximumBytes !in 0..30_533 || value.length > maximumBytes) {
            throw ProtocolException(
                ProtocolErrorCode.LIMIT_EXCEEDED,
                "API codec UTF-8 exceeds its declared bound",
            )
        }
        requireCapacity(4)
        // Capping the limit at the space left after the 4-byte prefix makes overflow fail before
        // anything is written; with 10 bytes remaining and a bound of 100, the text may use 6.
        val encodedLimit = minOf(maximumBytes, remaining - 4)
        val encoded = encodeStrictUtf8(value, encodedLimit)
        writeInt(encoded.size)
        writeRaw(encoded)
    }

    fun writeU8(value: Int): BoundedOutput {
        checkRange(value.toLong(), 0xff, "u8")
        requireCapacity(1)
        bytes[position++] = value.toByte()
        return this
    }

    fun writeU16(value: Int): BoundedOutput {
        checkRange(value.toLong(), 0xffff, "u16")
        requireCapacity(2)
        bytes[position++] = (value ushr 8).toByte()
        bytes[position++] = value.toByte()
        return this
    }

    fun writeU32(value: Long): BoundedOutput {
        checkRange(value, 0xffff_ffffL, "u32")
        requireCapacity(4)
        // Most significant byte first, so 0x01020304 is written as 01 02 03 04.
        for (shift in intArrayOf(24, 16, 8, 0)) {
            bytes[position++] = (value ushr shift).toByte()
        }
        return this
    }

    fun writeU64Bits(value: Long): BoundedOutput {
        requireCapacity(8)
        for (shift in 56 downTo 0 step 8) {
            bytes[position++] = (value ushr shift).toByte()
        }
        return this
    }

    fun writeUuid(value: UUID): BoundedOutput = writeU64Bits(value.mostSignificantBits)
        .writeU64Bits(value.leastSignificantBits)

    fun writeDigest(value: Digest): BoundedOutput {
        requireCapacity(32)
        // The cursor takes copyInto's return value, so that call decides how far the cursor
        // advances.
        position = value.copyInto(bytes, position)
        return this
    }

    fun writeText(value: String, maxBytes: Int): BoundedOutput {
        // NUL is refused as a frame error before the length bound is considered.
        if (value.contains('\u0000')) {
            throw ProtocolException(ProtocolErrorCode.BAD_FRAME, "Text field contains NUL")
        }
        // The length prefix is a u16, so no field limit may exceed 65535 bytes.
        if (maxBytes !in 0..65_535 || value.length > maxBytes) {
            throw ProtocolException(ProtocolErrorCode.LIMIT_EXCEEDED, "Text field exceeds its $maxBytes-byte limit")
        }
        // The encoded size is at most maxBytes, which is at most 65535, so the u16 prefix cannot
        // fail its range check.
        val encoded = encodeStrictUtf8(value, maxBytes)
        writeU16(encoded.size)
        writeRaw(encoded)
        return this
    }

    fun writeBinaryU32(value: Binary, maxBytes: Int): BoundedOutput {
        if (value.size > maxBytes) {
            throw ProtocolException(
                ProtocolErrorCode.LIMIT_EXCEEDED,
                "Byte string length ${value.size} exceeds limit $maxBytes",
            )
        }
        writeU32(value.size.toLong())
        return writeRaw(value)
    }

    fun writeRaw(value: Binary): BoundedOutput {
        requireCapacity(value.size)
        position = value.copyInto(bytes, position)
        return this
    }

    fun writeRaw(value: ByteArray): BoundedOutput {
        requireCapacity(value.size)
        // ByteArray.copyInto returns the destination, not an offset, so the cursor is advanced by
        // hand here.
        value.copyInto(bytes, position)
        position += value.size
        return this
    }

    /** Copies exactly the encoded prefix. */
    fun toByteArray(): ByteArray = bytes.copyOf(position)

    /**
     * Releases a completely filled backing array. Using this conversion deliberately prevents the
     * output from being reused or re-encoded.
     */
    internal fun takeByteArray(): ByteArray {
        check(!transferred) { "Encoded output was already transferred" }
        // Only a full array can be handed out without copying, because trailing unused bytes would
        // otherwise be exposed.
        check(position == bytes.size) { "Only an exactly-filled output may be transferred" }
        transferred = true
        return bytes
    }

    /**
     * Converts the encoded prefix to an owning [Binary] without copying when the fixed output is
     * exactly filled; otherwise only the meaningful prefix is copied.
     */
    fun toBinary(): Binary {
        check(!transferred) { "Encoded output was already transferred" }
        transferred = true
        // A partly filled output is copied to its prefix; a full one gives away the backing array
        // itself.
        val owned = if (position == bytes.size) bytes else bytes.copyOf(position)
        return Binary.takeOwnership(owned)
    }

    private fun requireCapacity(length: Int) {
        check(!transferred) { "Encoded output was already transferred" }
        // Comparing against the space left rather than computing position + length avoids Int
        // overflow for huge lengths.
        if (length < 0 || length > bytes.size - position) {
            throw ProtocolException(
                ProtocolErrorCode.LIMIT_EXCEEDED,
                "Encoded output exceeds fixed ${bytes.size}-byte limit",
            )
        }
    }

    private fun checkRange(value: Long, maximum: Long, type: String) {
        if (value !in 0..maximum) {
            throw ProtocolException(ProtocolErrorCode.BAD_FRAME, "$type value out of range: $value")
        }
    }

    /**
     * The REPORT actions are applied only when the encoder is first built; the cached one keeps
     * them and is only reset.
     */
    private fun strictUtf8Encoder(): CharsetEncoder = utf8Encoder?.reset() ?: StandardCharsets.UTF_8.newEncoder()
        .onMalformedInput(CodingErrorAction.REPORT)
        .onUnmappableCharacter(CodingErrorAction.REPORT)
        .also { utf8Encoder = it }

    private fun encodeStrictUtf8(value: String, maximumBytes: Int): ByteArray {
        if (maximumBytes < 0) {
            throw ProtocolException(ProtocolErrorCode.LIMIT_EXCEEDED, "Negative UTF-8 bound")
        }
        // One UTF-16 char never needs more than three UTF-8 bytes, so "héllo" (5 chars) gets at
        // most 15 bytes and encodes to 6.
        val encoded = ByteBuffer.allocate(minOf(maximumBytes, value.length * 3))
        val encoder = strictUtf8Encoder()
        // Passing true marks end of input, so a lone trailing surrogate is reported as an error
        // rather than held back.
        val result: CoderResult = encoder.encode(CharBuffer.wrap(value), encoded, true)
        if (result.isError) {
            try {
                result.throwException()
            } catch (error: CharacterCodingException) {
                throw ProtocolException(ProtocolErrorCode.BAD_FRAME, "Invalid UTF-16 text", error)
            }
        }
        // A full buffer here means the text needs more bytes than the bound allows.
        if (result.isOverflow) {
            throw ProtocolException(
                ProtocolErrorCode.LIMIT_EXCEEDED,
                "Encoded text exceeds its $maximumBytes-byte limit",
            )
        }
        // The encoder must be flushed after the final encode call to complete the encoding.
        val flush = encoder.flush(encoded)
        if (flush.isError || flush.isOverflow) {
            throw ProtocolException(
                ProtocolErrorCode.LIMIT_EXCEEDED,
                "Encoded text exceeds its $maximumBytes-byte limit",
            )
        }
        // Flipping turns the written region into the readable range, so only the encoded bytes are
        // copied out.
        encoded.flip()
        return ByteArray(encoded.remaining()).also { encoded.get(it) }
    }
}
