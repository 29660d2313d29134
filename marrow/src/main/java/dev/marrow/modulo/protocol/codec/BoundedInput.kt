/*
 * A forward-only reader over a private byte array that decodes big-endian integers, UUIDs,
 * digests, optional markers, length-prefixed UTF-8 text and byte strings, throwing
 * ProtocolException on truncation, bad encoding or exceeded limits. The factories check the input
 * size against an encoded-byte limit and give each reader its own allocation budget. Byte-string
 * and text reads reserve their decoded size from that budget before allocating, so the total
 * memory one reader hands out stays capped. Each read checks bounds and then advances the shared
 * position. Callers finish with ensureFullyConsumed or requireExhausted to reject trailing bytes.
 */
package dev.marrow.modulo.protocol.codec

import dev.marrow.modulo.protocol.Binary
import dev.marrow.modulo.protocol.Digest
import dev.marrow.modulo.protocol.ProtocolErrorCode
import dev.marrow.modulo.protocol.ProtocolException
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CharsetDecoder
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets
import java.util.UUID

/**
 * The position starts at 0 and only moves toward end; remaining is end minus position.
 */
public class BoundedInput private constructor(
    private val bytes: ByteArray,
    private var position: Int,
    private val end: Int,
    private val allocationBudget: AllocationBudget
) : dev.marrow.modulo.common.BoundedInput {
    /**
     * Created on first text decode and then reused after a reset.
     */
    private var utf8Decoder: CharsetDecoder? = null

    override val remaining: Int
        get() = end - position

    public companion object {
        @JvmStatic
        public fun wrap(bytes: ByteArray, maxBytes: Int): BoundedInput =
            wrapForCodec(bytes, maxBytes, allocationBudget(maxBytes))

        @JvmStatic
        public fun wrapForCodec(
            bytes: ByteArray,
            maximumEncodedBytes: Int,
            maximumAllocationBytes: Int
        ): BoundedInput {
            // Validation runs before the copy, so oversized input is rejected without being
            // copied.
            validateCodecBounds(bytes.size, maximumEncodedBytes, maximumAllocationBytes)
            // Reads use this copy, so later changes to the caller's array do not affect decoding.
            val owned = bytes.copyOf()
            return BoundedInput(
                bytes = owned,
                position = 0,
                end = owned.size,
                allocationBudget = AllocationBudget(maximumAllocationBytes)
            )
        }

        internal fun wrapOwnedForCodec(
            bytes: Binary,
            maximumEncodedBytes: Int,
            maximumAllocationBytes: Int
        ): BoundedInput {
            // Unlike wrapForCodec, no copyOf is done here; the array comes from Binary.ownedBytes.
            val owned = bytes.ownedBytes()
            validateCodecBounds(owned.size, maximumEncodedBytes, maximumAllocationBytes)
            return BoundedInput(
                bytes = owned,
                position = 0,
                end = owned.size,
                allocationBudget = AllocationBudget(maximumAllocationBytes)
            )
        }

        internal fun wrapOwned(bytes: Binary, maxBytes: Int): BoundedInput =
            wrapOwnedForCodec(bytes, maxBytes, allocationBudget(maxBytes))

        /**
         * The product is computed in Long and clamped: 1000 gives 3000, 1_000_000_000 gives
         * Int.MAX_VALUE rather than overflowing, and a negative value gives 0.
         */
        internal fun allocationBudget(maxBytes: Int): Int =
            minOf(maxBytes.toLong() * 3L, Int.MAX_VALUE.toLong()).coerceAtLeast(0L).toInt()

        private fun validateCodecBounds(size: Int, maximumEncodedBytes: Int, maximumAllocationBytes: Int) {
            // A negative limit is rejected even for empty input.
            if (maximumEncodedBytes < 0 || size > maximumEncodedBytes) {
                throw ProtocolException(
                    ProtocolErrorCode.LIMIT_EXCEEDED,
                    "Input length $size exceeds limit $maximumEncodedBytes"
                )
            }
            if (maximumAllocationBytes < 0) {
                throw ProtocolException(ProtocolErrorCode.LIMIT_EXCEEDED, "Invalid decoded allocation limit")
            }
        }

        @JvmStatic
        public fun checkedLength(value: Long, maxBytes: Int, field: String): Int {
            // The comparison is done in Long before narrowing, so an unsigned 32-bit length such
            // as 4294967295 with maxBytes 1024 fails here instead of wrapping to a negative Int.
            if (maxBytes < 0 || value < 0 || value > maxBytes.toLong()) {
                throw ProtocolException(
                    ProtocolErrorCode.LIMIT_EXCEEDED,
                    "$field length $value exceeds limit $maxBytes"
                )
            }
            return value.toInt()
        }
    }

    override fun readUnsignedByte(): Int = readU8()

    override fun readBytes(length: Int): ByteArray = readAllocatedBytes(length)

    /**
     * Values of 2^31 and above come back negative, which readUtf8 then rejects through its length
     * < 0 check.
     */
    override fun readInt(): Int = readU32().toInt()

    override fun readLong(): Long = readU64Bits()

    /**
     * The prefix is 4 bytes, and the reservation assumes up to three bytes per decoded character:
     * a length of 10 reserves 30.
     */
    override fun readUtf8(maximumBytes: Int): String {
        if (maximumBytes < 0) {
            throw ProtocolException(ProtocolErrorCode.LIMIT_EXCEEDED, "Negative UTF-8 allocation bound")
        }
        val length = readInt()
        if (length < 0 || length > maximumBytes) {
            throw ProtocolException(
                ProtocolErrorCode.LIMIT_EXCEEDED,
                "UTF-8 field length $length exceeds limit $maximumBytes"
            )
        }
        requireRemaining(length)
        reserveDecodedAllocation(minOf(length.toLong() * 3L, Int.MAX_VALUE.toLong()).toInt())
        val result = try {
            strictUtf8Decoder().decode(ByteBuffer.wrap(bytes, position, length)).toString()
        } catch (cause: CharacterCodingException) {
            throw ProtocolException(ProtocolErrorCode.BAD_FRAME, "Invalid API codec UTF-8", cause)
        }
        // The position moves only after a successful decode, so on a UTF-8 error the prefix is
        // consumed but the body is not.
        position += length
        return result
    }

    override fun requireExhausted() {
        ensureFullyConsumed()
    }

    public fun readU8(): Int {
        requireRemaining(1)
        return bytes[position++].toInt() and 0xff
    }

    public fun readU16(): Int {
        requireRemaining(2)
        val value = ((bytes[position].toInt() and 0xff) shl 8) or
            (bytes[position + 1].toInt() and 0xff)
        position += 2
        return value
    }

    /**
     * The value is big-endian and returned in a Long, so the full unsigned range 0 to 4294967295
     * is kept.
     */
    public fun readU32(): Long {
        requireRemaining(4)
        val value = ((bytes[position].toLong() and 0xffL) shl 24) or
            ((bytes[position + 1].toLong() and 0xffL) shl 16) or
            ((bytes[position + 2].toLong() and 0xffL) shl 8) or
            (bytes[position + 3].toLong() and 0xffL)
        position += 4
        return value
    }

    /**
     * The bytes are big-endian and all 64 bits are kept, so the result may be negative.
     */
    public fun readU64Bits(): Long {
        requireRemaining(Long.SIZE_BYTES)
        var value = 0L
        repeat(Long.SIZE_BYTES) {
            value = (value shl 8) or (bytes[position++].toLong() and 0xffL)
        }
        return value
    }

    public fun readUuid(): UUID =
        UUID(readU64Bits(), readU64Bits())

    public fun readDigest(): Digest =
        Digest.copyOf(readRawBytes(32))

    @JvmOverloads
    public fun readText(maxBytes: Int = 65_535): String {
        val length = readU16()
        if (length > maxBytes) {
            throw ProtocolException(ProtocolErrorCode.LIMIT_EXCEEDED, "UTF-8 field length $length exceeds limit $maxBytes")
        }
        requireRemaining(length)
        reserveDecodedAllocation(length * Char.SIZE_BYTES)
        val decoder = strictUtf8Decoder()
        val value = try {
            decoder.decode(ByteBuffer.wrap(bytes, position, length)).toString()
        } catch (cause: CharacterCodingException) {
            throw ProtocolException(ProtocolErrorCode.BAD_FRAME, "Text field is not shortest-form valid UTF-8", cause)
        }
        position += length
        // This check runs after the position has advanced, so a field containing NUL is already
        // consumed when the exception is thrown.
        if (value.indexOf('\u0000') >= 0) {
            throw ProtocolException(ProtocolErrorCode.BAD_FRAME, "Text field contains NUL")
        }
        return value
    }

    public fun readBinaryU32(maxBytes: Int): Binary =
        Binary.takeOwnership(
            readAllocatedBytes(checkedLength(readU32(), maxBytes, "byte string"))
        )

    public fun readBinaryRemaining(maxBytes: Int): Binary {
        // Everything left is taken; with nothing remaining this yields a zero-length Binary.
        val length = remaining
        if (length > maxBytes) {
            throw ProtocolException(
                ProtocolErrorCode.LIMIT_EXCEEDED,
                "Remaining byte string $length exceeds limit $maxBytes"
            )
        }
        return Binary.takeOwnership(readAllocatedBytes(length))
    }

    /**
     * Only 0 and 1 are accepted; any other byte is a framing error.
     */
    public fun readOptionalMarker(): Boolean = when (val marker = readU8()) {
        0 -> false
        1 -> true
        else -> throw ProtocolException(
            ProtocolErrorCode.BAD_FRAME,
            "Optional marker must be zero or one, got $marker"
        )
    }

    public fun readRaw(length: Int): Binary =
        Binary.takeOwnership(readAllocatedBytes(length))

    public fun ensureFullyConsumed() {
        if (remaining != 0) {
            throw ProtocolException(ProtocolErrorCode.BAD_FRAME, "Unexpected trailing bytes: $remaining")
        }
    }

    private fun strictUtf8Decoder(): CharsetDecoder {
        // reset clears state left by the previous decode, so a decode that failed earlier cannot
        // affect the next one.
        val decoder = utf8Decoder
        if (decoder != null) return decoder.reset()
        return StandardCharsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .also { utf8Decoder = it }
    }

    /**
     * Bounds are checked here, but nothing is charged to the budget; callers that need that go
     * through readAllocatedBytes.
     */
    private fun readRawBytes(length: Int): ByteArray {
        requireRemaining(length)
        return bytes.copyOfRange(position, position + length).also { position += length }
    }

    private fun readAllocatedBytes(length: Int): ByteArray {
        // The remaining bytes are checked first, so truncated input reports BAD_FRAME and reserves
        // nothing.
        requireRemaining(length)
        reserveDecodedAllocation(length)
        return readRawBytes(length)
    }

    private fun requireRemaining(length: Int) {
        // A negative length is reported as truncation.
        if (length < 0 || length > remaining) {
            throw ProtocolException(
                ProtocolErrorCode.BAD_FRAME,
                "Truncated input: need $length bytes, have $remaining"
            )
        }
    }

    override fun reserveDecodedAllocation(bytes: Int) {
        // Comparing against the remaining headroom avoids overflow in allocatedBytes + bytes.
        // Reservations are never released, so the budget covers the whole life of the reader.
        if (bytes < 0 || bytes > allocationBudget.maximumBytes - allocationBudget.allocatedBytes) {
            throw ProtocolException(
                ProtocolErrorCode.LIMIT_EXCEEDED,
                "Decoded allocation exceeds ${allocationBudget.maximumBytes}-byte limit"
            )
        }
        allocationBudget.allocatedBytes += bytes
    }

    /**
     * Each factory call creates a fresh instance, so readers never share a budget.
     */
    private class AllocationBudget(val maximumBytes: Int) {
        var allocatedBytes: Int = 0
    }
}
