/*
 * Measures and trims text by its UTF-8 size without encoding it. strictEncodedLength walks the
 * UTF-16 units, counting 1 to 3 bytes per unit and 4 per surrogate pair. It throws on NUL, on an
 * unpaired surrogate, or once the running total passes the limit. truncate instead drops NULs
 * silently, keeps at most maximumChars units, then backs off until the UTF-8 total fits and no
 * high surrogate is left at the end.
 */
package dev.marrow.modulo.protocol.validation

import dev.marrow.modulo.protocol.ProtocolErrorCode
import dev.marrow.modulo.protocol.ProtocolException

/** Strict UTF-8 size measurement and bounded prefix truncation. */
public object Utf8Text {
    /**
     * This stops at the first unit that pushes the total past the limit. For example, "aé€" sums
     * to 1+2+3 = 6, so with a limit of 5 it throws on the euro sign.
     */
    @JvmStatic
    public fun strictEncodedLength(
        value: String,
        maximumUtf8Bytes: Int,
    ): Int {
        require(maximumUtf8Bytes >= 0) { "maximumUtf8Bytes must not be negative" }
        var encoded = 0
        var index = 0
        while (index < value.length) {
            val character = value[index]
            if (character.code == 0) {
                throw ProtocolException(ProtocolErrorCode.BAD_FRAME, "Text field contains NUL")
            }
            val bytes =
                when {
                    character.isHighSurrogate() -> {
                        if (index + 1 >= value.length || !value[index + 1].isLowSurrogate()) {
                            throw ProtocolException(ProtocolErrorCode.BAD_FRAME, "Invalid UTF-16 text")
                        }
                        // This skips the low half of the pair, and the loop's own increment then
                        // moves past the whole pair.
                        index++
                        4
                    }
                    // Paired low surrogates are skipped above, so any that arrive here stand
                    // alone.
                    character.isLowSurrogate() ->
                        throw ProtocolException(ProtocolErrorCode.BAD_FRAME, "Invalid UTF-16 text")
                    character.code <= 0x7F -> 1
                    character.code <= 0x7FF -> 2
                    else -> 3
                }
            // addExact throws ArithmeticException if the int total overflows.
            encoded = Math.addExact(encoded, bytes)
            if (encoded > maximumUtf8Bytes) {
                throw ProtocolException(
                    ProtocolErrorCode.LIMIT_EXCEEDED,
                    "Encoded text exceeds its $maximumUtf8Bytes-byte limit",
                )
            }
            index++
        }
        return encoded
    }

    /**
     * Returns the longest NUL-free prefix satisfying both limits.
     */
    @JvmStatic
    public fun truncate(
        value: String,
        maximumChars: Int,
        maximumUtf8Bytes: Int,
    ): String {
        require(maximumChars >= 0) { "maximumChars must not be negative" }
        // A negative byte limit returns "" instead of failing as strictEncodedLength would.
        if (maximumChars == 0 || maximumUtf8Bytes < 0) {
            return ""
        }
        // The buffer is never longer than the input, however large maximumChars is.
        val selected = CharArray(minOf(value.length, maximumChars))
        var count = 0
        // NULs are skipped without using up a slot, so "a", NUL, "b" with maximumChars 2 gives
        // "ab".
        for (character in value) {
            if (character.code == 0) {
                continue
            }
            if (count == selected.size) {
                break
            }
            selected[count++] = character
        }
        if (count == 0) {
            return ""
        }
        // prefixBytes[i] holds the UTF-8 size of the first i selected units, and prefixBytes[0]
        // stays 0.
        val prefixBytes = IntArray(count + 1)
        for (index in 0 until count) {
            val character = selected[index]
            prefixBytes[index + 1] =
                if (character.isLowSurrogate() && index > 0 && selected[index - 1].isHighSurrogate()) {
                    // For the low half of a pair, the total is taken from before the high half
                    // plus 4. For "a" followed by a pair, this gives [0, 1, 2, 5].
                    Math.addExact(prefixBytes[index - 1], 4)
                } else {
                    Math.addExact(prefixBytes[index], utf8UnitBytes(character))
                }
        }
        var fitted = count
        // With [0, 1, 2, 5] and a limit of 3, fitted stops at 2, which ends on the high surrogate.
        while (fitted > 0 && prefixBytes[fitted] > maximumUtf8Bytes) {
            fitted--
        }
        // This drops that dangling high surrogate, so the example returns "a".
        if (fitted > 0 && selected[fitted - 1].isHighSurrogate()) {
            fitted--
        }
        return String(selected, 0, fitted)
    }

    /**
     * A lone surrogate counts as one byte here; a pair is recounted as 4 at its low half.
     */
    private fun utf8UnitBytes(character: Char): Int =
        when {
            character.code <= 0x7F -> 1
            character.code <= 0x7FF -> 2
            character.isSurrogate() -> 1
            else -> 3
        }
}
