/*
 * Holds a digest string checked against SHA256_PATTERN and computes one from raw bytes.
 * HexFormat.of() formats the 32-byte digest as 64 lowercase hex characters.
 */
package dev.marrow.modulo.common

import java.security.MessageDigest
import java.util.HexFormat

/**
 * A SHA-256 digest in hexadecimal form.
 */
data class Sha256(val value: String) : Comparable<Sha256> {
    init {
        require(SHA256_PATTERN.matches(value)) { "Invalid SHA-256 digest: $value" }
    }

    override fun compareTo(other: Sha256): Int = value.compareTo(other.value)

    override fun toString(): String = value

    companion object {
        /**
         * The formatted result is validated by init like any other value.
         */
        @JvmStatic
        fun of(bytes: ByteArray): Sha256 =
            Sha256(HexFormat.of().formatHex(
                MessageDigest.getInstance("SHA-256").digest(bytes)
            ))
    }
}
