/*
 * Wraps a byte array of at most BINARY_VALUE_MAX_BYTES as a value compared and hashed by content.
 * Public callers always pass and receive copies. Internal code may hand over or read the backing
 * array directly through takeOwnership and ownedBytes, so such an array has to stay unchanged
 * afterwards.
 */
package dev.marrow.modulo.protocol

import dev.marrow.modulo.protocol.codec.BoundedInput
import java.security.MessageDigest

class Binary private constructor(private val bytes: ByteArray) {
    val size: Int get() = bytes.size

    fun toByteArray(): ByteArray = bytes.copyOf()

    /**
     * Writes the whole array at offset and returns the index just past it, so writes can be
     * chained; 10 bytes at offset 4 return 14.
     */
    internal fun copyInto(target: ByteArray, offset: Int): Int {
        bytes.copyInto(target, offset)
        return offset + bytes.size
    }

    /**
     * Returns the backing array itself; writing to it would change this value's equals and
     * hashCode.
     */
    internal fun ownedBytes(): ByteArray = bytes

    fun boundedInputForCodec(
        maximumEncodedBytes: Int,
        maximumAllocationBytes: Int,
    ): BoundedInput = BoundedInput.wrapOwnedForCodec(this, maximumEncodedBytes, maximumAllocationBytes)

    internal fun contentEquals(other: ByteArray): Boolean = bytes.contentEquals(other)

    internal fun update(digest: MessageDigest) {
        digest.update(bytes)
    }

    override fun equals(other: Any?): Boolean = other is Binary && bytes.contentEquals(other.bytes)

    override fun hashCode(): Int = bytes.contentHashCode()

    override fun toString(): String = "Binary(${bytes.size} bytes)"

    companion object {
        @JvmStatic
        fun copyOf(bytes: ByteArray): Binary {
            if (bytes.size > ProtocolLimits.BINARY_VALUE_MAX_BYTES) {
                throw ProtocolException(
                    ProtocolErrorCode.LIMIT_EXCEEDED,
                    "In-memory protocol value exceeds ${ProtocolLimits.BINARY_VALUE_MAX_BYTES} bytes",
                )
            }
            return Binary(bytes.copyOf())
        }

        /**
         * Same size check as copyOf, but keeps the caller's array instead of copying it.
         */
        internal fun takeOwnership(bytes: ByteArray): Binary {
            if (bytes.size > ProtocolLimits.BINARY_VALUE_MAX_BYTES) {
                throw ProtocolException(
                    ProtocolErrorCode.LIMIT_EXCEEDED,
                    "In-memory protocol value exceeds ${ProtocolLimits.BINARY_VALUE_MAX_BYTES} bytes",
                )
            }
            return Binary(bytes)
        }
    }
}
