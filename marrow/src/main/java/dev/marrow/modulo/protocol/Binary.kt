/*
 * Wraps a byte array as a protocol value whose equality, hashing and text all depend on content or
 * length, never identity. The public paths copy the array in (copyOf) and out (toByteArray), while
 * takeOwnership and ownedBytes let internal code share the array without a copy.
 */
package dev.marrow.modulo.protocol

import dev.marrow.modulo.protocol.codec.BoundedInput

class Binary private constructor(private val bytes: ByteArray) {
    val size: Int get() = bytes.size
    fun toByteArray(): ByteArray = bytes.copyOf()
    /**
     * Returns the index just past the copied bytes, e.g. 10 bytes at offset 4 gives 14.
     */
    internal fun copyInto(target: ByteArray, offset: Int): Int = bytes.copyInto(target, offset).let { offset + bytes.size }

    internal fun ownedBytes(): ByteArray = bytes

    fun boundedInputForCodec(maximumEncodedBytes: Int, maximumAllocationBytes: Int): BoundedInput =
        BoundedInput.wrapOwnedForCodec(this, maximumEncodedBytes, maximumAllocationBytes)

    internal fun contentEquals(other: ByteArray): Boolean = bytes.contentEquals(other)
    override fun equals(other: Any?) = other is Binary && bytes.contentEquals(other.bytes)
    override fun hashCode() = bytes.contentHashCode()
    override fun toString() = "Binary(${bytes.size} bytes)"

    companion object {
        @JvmStatic
        fun copyOf(bytes: ByteArray): Binary {
            return Binary(bytes.copyOf())
        }

        /**
         * Keeps the caller's array as is, so the caller must not change it afterwards.
         */
        internal fun takeOwnership(bytes: ByteArray): Binary = Binary(bytes)
    }
}
