/*
 * Wraps a SHA-256 value as text, checked against DIGEST_PATTERN on construction so every instance
 * holds 64 lowercase hex characters; ordering and toString use that text directly.
 */
package dev.marrow.weave

import java.security.MessageDigest
import java.util.HexFormat

/** Canonical lowercase SHA-256 value. */
public data class Digest(public val value: String) : Comparable<Digest> {
    init {
        require(value.matches(DIGEST_PATTERN)) { "Invalid SHA-256 digest: $value" }
    }

    override fun compareTo(other: Digest): Int = value.compareTo(other.value)

    override fun toString(): String = value

    public companion object {
        /**
         * HexFormat.of() writes lowercase, and SHA-256 yields 32 bytes, so the result always
         * passes the init check.
         */
        @JvmStatic
        public fun of(bytes: ByteArray): Digest =
            Digest(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)))
    }
}
