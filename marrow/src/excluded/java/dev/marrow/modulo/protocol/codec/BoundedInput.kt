/*
 * Reads big-endian integers, UUIDs, digests, length-prefixed UTF-8 text and byte strings from a
 * byte array between a moving position and a fixed end, throwing ProtocolException on truncation,
 * over-limit lengths or bad encodings. Each read that allocates is first charged to an
 * AllocationBudget, and slices share their parent's budget, so one limit covers a frame and all
 * its sub-frames. The factories check the encoded and allocation limits before building a reader.
 * Callers read fields in wire order and then call ensureFullyConsumed or requireExhausted to
 * reject trailing bytes.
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
import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic

/**
 * The position only moves forward, and bytes at or past end are never read, so a slice cannot see
 * its parent's later fields.
 */
class BoundedInput private constructor(
    private val bytes: ByteArray,
    private var position: Int,
    private val end: Int,
    private val allocationBudget: AllocationBudget,
) : dev.marrow.modulo.common.BoundedInput {

    override val remaining: Int
        get() = end - position

    override fun readUnsignedByte(): Int = readU8()

    override fun readBytes(length: Int): ByteArray = readAllocatedBytes(length)

    override fun readInt(): Int = readU32().toInt()

    override fun readLong(): Long = readU64Bits()

    /**
     * The length prefix is read as a 4-byte signed Int, so prefixes of 2^31 or more arrive
     * negative and fail the bound check. The budget charge is the encoded copy plus two bytes per
     * char of decoded storage: a 10-byte field reserves 10 + 20 = 30 bytes.
     */
    override fun readUtf8(maximumBytes: Int): String {
        if (maximumBytes < 0) {
            throw ProtocolException(
                ProtocolErrorCode.LIMIT_EXCEEDED,
                "Negative UTF-8 allocation bound",
            )
        }
        val length = readInt()
        if (length < 0 || length > maximumBytes) {
            throw ProtocolException(
                ProtocolErrorCode.LIMIT_EXCEEDED,
                "UTF-8 field length $length exceeds limit $maximumBytes",
            )
        }
        // Checking that the bytes are present before reserving means truncated input fails as
        // BAD_FRAME without using up any budget.
        requireRemaining(length)
        val decodeStorageBytes = try {
            Math.multiplyExact(length, Character.BYTES)
        } catch (exception: ArithmeticException) {
            throw ProtocolException(
                ProtocolErrorCode.LIMIT_EXCEEDED,
                "UTF-8 allocation overflows",
                exception,
            )
        }
        val allocationBytes = try {
            Math.addExact(length, decodeStorageBytes)
        } catch (exception: ArithmeticException) {
            throw ProtocolException(
                ProtocolErrorCode.LIMIT_EXCEEDED,
                "UTF-8 allocation overflows",
                exception,
            )
        }
        reserveDecodedAllocation(allocationBytes)
        val encoded = readRawBytes(length)
        val decoder = strictUtf8Decoder()
        return try {
            decoder.decode(ByteBuffer.wrap(encoded)).toString()
        } catch (exception: CharacterCodingException) {
            throw ProtocolException(
                ProtocolErrorCode.BAD_FRAME,
                "Invalid API codec UTF-8",
                exception,
            )
        }
    }

    override fun requireExhausted() {
        ensureFullyConsumed()
    }

    override fun reserveDecodedAllocation(bytes: Int) {
        // The check compares against the remaining headroom instead of adding first, so
        // allocatedBytes + bytes can never overflow Int. A negative request is rejected, so the
        // counter cannot be wound back.
        if (bytes < 0 || bytes > allocationBudget.maximumBytes - allocationBudget.allocatedBytes) {
            throw ProtocolException(
                ProtocolErrorCode.LIMIT_EXCEEDED,
                "Decoded allocation exceeds ${allocationBudget.maximumBytes}-byte limit",
            )
        }
        allocationBudget.allocatedBytes += bytes
    }

    fun readU8(): Int {
        requireRemaining(1)
        // The mask turns the signed byte into 0..255, so byte -1 reads as 255.
        val value = bytes[position].toInt() and 0xFF
        position += 1
        return value
    }

    fun readU16(): Int {
        requireRemaining(2)
        val value =
            ((bytes[position].toInt() and 0xFF) shl 8) or
                (bytes[position + 1].toInt() and 0xFF)
        position += 2
        return value
    }

    /**
     * The result is a Long so all 32 bits stay unsigned: FF FF FF FF gives 4294967295, which
     * readInt then narrows to -1.
     */
    fun readU32(): Long {
        requireRemaining(4)
        val value =
            ((bytes[position].toLong() and 0xFF) shl 24) or
                ((bytes[position + 1].toLong() and 0xFF) shl 16) or
                ((bytes[position + 2].toLong() and 0xFF) shl 8) or
                (bytes[position + 3].toLong() and 0xFF)
        position += 4
        return value
    }

    fun readU64Bits(): Long {
        // All eight bytes are checked up front because readU8 advances per byte, and a later
        // failure would otherwise leave the position partly consumed.
        requireRemaining(8)
        var value = 0L
        repeat(8) {
            value = (value shl 8) or (readU8().toLong() and 0xFF)
        }
        return value
    }

    fun readCountU16(maximum: Int, field: String): Int {
        val value = readU16()
        // A negative maximum rejects every count, zero included.
        if (maximum < 0 || value > maximum) {
            throw ProtocolException(
                ProtocolErrorCode.LIMIT_EXCEEDED,
                "$field count $value exceeds limit $maximum",
            )
        }
        return value
    }

    /**
     * readU32 is never negative, so checkedLength's upper bound also rejects any value past Int
     * range before it is narrowed.
     */
    fun readCountU32(maximum: Int, field: String): Int =
        checkedLength(readU32(), maximum, "$field count")

    fun readUuid(): UUID {
        // The first eight bytes become the most significant half of the UUID.
        val high = readU64Bits()
        val low = readU64Bits()
        return UUID(high, low)
    }

    /**
     * The fixed 32 bytes are copied through readRawBytes, so they are not charged to the
     * allocation budget.
     */
    fun readDigest(): Digest = Digest.copyOf(readRawBytes(32))

    @JvmOverloads
    fun readText(maxBytes: Int = 65_535): String {
        val length = readU16()
        if (length > maxBytes) {
            throw ProtocolException(
                ProtocolErrorCode.LIMIT_EXCEEDED,
                "UTF-8 field length $length exceeds limit $maxBytes",
            )
        }
        requireRemaining(length)
        reserveDecodedAllocation(Math.multiplyExact(length, Character.BYTES))
        val decoder = strictUtf8Decoder()
        val decoded = try {
            decoder.decode(
                ByteBuffer.wrap(bytes, position, length),
            ).toString()
        } catch (exception: CharacterCodingException) {
            throw ProtocolException(
                ProtocolErrorCode.BAD_FRAME,
                "Text field is not shortest-form valid UTF-8",
                exception,
            )
        }
        // The position moves only after a successful decode, so a decode failure leaves it just
        // past the length prefix.
        position += length
        // NUL is rejected after decoding, so a valid UTF-8 text containing U+0000 still fails as
        // BAD_FRAME.
        if (decoded.contains('\u0000')) {
            throw ProtocolException(ProtocolErrorCode.BAD_FRAME, "Text field contains NUL")
        }
        return decoded
    }

    fun readBinaryU32(maxBytes: Int): Binary {
        val length = checkedLength(readU32(), maxBytes, "byte string")
        return Binary.takeOwnership(readAllocatedBytes(length))
    }

    fun readBinaryRemaining(maxBytes: Int): Binary {
        // Everything left is taken, so the reader ends up exhausted unless this throws.
        val length = remaining
        if (length > maxBytes) {
            throw ProtocolException(
                ProtocolErrorCode.LIMIT_EXCEEDED,
                "Remaining byte string $length exceeds limit $maxBytes",
            )
        }
        return Binary.takeOwnership(readAllocatedBytes(length))
    }

    fun readOptionalMarker(): Boolean =
        when (val marker = readU8()) {
            0 -> false
            1 -> true
            else -> throw ProtocolException(
                ProtocolErrorCode.BAD_FRAME,
                "Optional marker must be zero or one, got $marker",
            )
        }

    fun readRaw(length: Int): Binary = Binary.takeOwnership(readAllocatedBytes(length))

    /**
     * The child reader views the same array and budget, bounded to the next length bytes, while
     * the parent skips those bytes. Allocations inside the child therefore use up the parent's
     * limit.
     */
    fun slice(length: Int): BoundedInput {
        requireRemaining(length)
        val result = BoundedInput(bytes, position, position + length, allocationBudget)
        position += length
        return result
    }

    fun ensureFullyConsumed() {
        if (remaining != 0) {
            throw ProtocolException(
                ProtocolErrorCode.BAD_FRAME,
                "Unexpected trailing bytes: $remaining",
            )
        }
    }

    companion object {
        /**
         * The allocation limit is three times the encoded limit, capped at 64 MiB: maxBytes 4096
         * allows 12288 decoded bytes.
         */
        @JvmStatic
        fun wrap(bytes: ByteArray, maxBytes: Int): BoundedInput =
            wrapForCodec(
                bytes = bytes,
                maximumEncodedBytes = maxBytes,
                maximumAllocationBytes = minOf(
                    MAXIMUM_DECODED_ALLOCATION_BYTES,
                    Math.multiplyExact(maxBytes, 3),
                ),
            )

        @JvmStatic
        fun wrapForCodec(
            bytes: ByteArray,
            maximumEncodedBytes: Int,
            maximumAllocationBytes: Int,
        ): BoundedInput {
            requireBounds(bytes.size, maximumEncodedBytes, maximumAllocationBytes)
            // The input is copied, so later changes to the caller's array cannot affect the bytes
            // this reader and its slices decode.
            val owned = bytes.copyOf()
            return BoundedInput(owned, 0, owned.size, AllocationBudget(maximumAllocationBytes))
        }

        internal fun wrapOwnedForCodec(
            bytes: Binary,
            maximumEncodedBytes: Int,
            maximumAllocationBytes: Int,
        ): BoundedInput {
            // The array from ownedBytes becomes the backing store directly, with no copy here.
            val owned = bytes.ownedBytes()
            requireBounds(owned.size, maximumEncodedBytes, maximumAllocationBytes)
            return BoundedInput(owned, 0, owned.size, AllocationBudget(maximumAllocationBytes))
        }

        internal fun wrapOwned(bytes: Binary, maxBytes: Int): BoundedInput =
            wrapOwnedForCodec(
                bytes = bytes,
                maximumEncodedBytes = maxBytes,
                maximumAllocationBytes = minOf(
                    MAXIMUM_DECODED_ALLOCATION_BYTES,
                    Math.multiplyExact(maxBytes, 3),
                ),
            )

        private fun requireBounds(
            size: Int,
            maximumEncodedBytes: Int,
            maximumAllocationBytes: Int,
        ) {
            // The encoded limit must lie within 0..16 MiB, and the input may be no longer than
            // that limit.
            if (
                maximumEncodedBytes !in 0..MAXIMUM_ENCODED_BYTES ||
                size > maximumEncodedBytes
            ) {
                throw ProtocolException(
                    ProtocolErrorCode.LIMIT_EXCEEDED,
                    "Input length $size exceeds limit $maximumEncodedBytes",
                )
            }
            if (
                maximumAllocationBytes !in
                0..MAXIMUM_DECODED_ALLOCATION_BYTES
            ) {
                throw ProtocolException(
                    ProtocolErrorCode.LIMIT_EXCEEDED,
                    "Invalid decoded allocation limit",
                )
            }
        }

        private const val MAXIMUM_ENCODED_BYTES = 16 * 1_024 * 1_024

        private const val MAXIMUM_DECODED_ALLOCATION_BYTES = 64 * 1_024 * 1_024

        @JvmStatic
        fun checkedLength(value: Long, maxBytes: Int, field: String): Int {
            if (maxBytes < 0 || value < 0 || value > maxBytes) {
                throw ProtocolException(
                    ProtocolErrorCode.LIMIT_EXCEEDED,
                    "$field length $value exceeds limit $maxBytes",
                )
            }
            return value.toInt()
        }
    }

    /**
     * One decoder is kept per reader and reset before each reuse. REPORT makes malformed or
     * unmappable input throw CharacterCodingException instead of being replaced with substitute
     * chars.
     */
    private fun strictUtf8Decoder(): CharsetDecoder =
        utf8Decoder?.reset()
            ?: StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .also { utf8Decoder = it }

    private var utf8Decoder: CharsetDecoder? = null

    /**
     * This copy is not charged to the budget; callers that must count it reserve first.
     */
    private fun readRawBytes(length: Int): ByteArray {
        requireRemaining(length)
        val result = bytes.copyOfRange(position, position + length)
        position += length
        return result
    }

    /**
     * The order is bounds check, then budget reservation, then copy, so truncated input fails
     * without using up budget and the budget is charged before any allocation.
     */
    private fun readAllocatedBytes(length: Int): ByteArray {
        requireRemaining(length)
        reserveDecodedAllocation(length)
        return readRawBytes(length)
    }

    private fun requireRemaining(length: Int) {
        // A negative length is treated as truncation and reported as BAD_FRAME.
        if (length < 0 || length > remaining) {
            throw ProtocolException(
                ProtocolErrorCode.BAD_FRAME,
                "Truncated input: need $length bytes, have $remaining",
            )
        }
    }

    /**
     * A mutable running total shared by a reader and every slice made from it.
     */
    private class AllocationBudget(
        val maximumBytes: Int,
    ) {
        var allocatedBytes = 0
    }
}
