/*
 * Holds a 32-byte SHA-256 value, built by copying checked bytes, by parsing 64 lowercase hex
 * characters or by hashing input. Public callers get back only copies or hex text.
 */
package dev.marrow.modulo.protocol

import java.security.MessageDigest
import java.util.HexFormat

class Digest private constructor(private val bytes: ByteArray) {
    fun toByteArray(): ByteArray = bytes.copyOf()

    internal fun copyInto(target: ByteArray, offset: Int): Int {
        bytes.copyInto(target, offset)
        return offset + bytes.size
    }

    fun hex(): String = HexFormat.of().formatHex(bytes)

    /**
     * MessageDigest.isEqual does not stop at the first differing byte; hashCode still agrees with
     * equals because both use the full content.
     */
    override fun equals(other: Any?): Boolean = other is Digest && MessageDigest.isEqual(bytes, other.bytes)

    override fun hashCode(): Int = bytes.contentHashCode()

    /**
     * Shows the first 12 hex characters, which are 6 of the 32 bytes.
     */
    override fun toString(): String = "Digest(${hex().take(12)}...)"

    companion object {
        const val BYTES: Int = 32

        private val HEX = Regex("[0-9a-f]{64}")

        @JvmStatic
        fun copyOf(bytes: ByteArray): Digest {
            if (bytes.size != BYTES) {
                throw ProtocolException(
                    ProtocolErrorCode.BAD_FRAME,
                    "SHA-256 digest must contain exactly $BYTES bytes, got ${bytes.size}",
                )
            }
            return Digest(bytes.copyOf())
        }

        @JvmStatic
        fun parseHex(value: String): Digest {
            // The regex rejects uppercase and any length other than 64, so the parsed array always
            // holds 32 bytes.
            if (!HEX.matches(value)) {
                throw ProtocolException(
                    ProtocolErrorCode.BAD_FRAME,
                    "SHA-256 digest must be 64 lowercase hexadecimal characters",
                )
            }
            return copyOf(HexFormat.of().parseHex(value))
        }

        @JvmStatic
        fun sha256(bytes: ByteArray): Digest =
            Digest(MessageDigest.getInstance("SHA-256").digest(bytes))
    }
}
