/*
 * Converts between JSON text and plain Kotlin values (null, Boolean, Long, String, List and Map
 * with String keys) that each have a single accepted spelling. canonical walks a value recursively
 * into one StringBuilder, writing object keys in sorted order and escaping strings. parse hands
 * the text to a single-use Parser, whose recursive-descent methods share a read position and a
 * running value count. A Profile bounds nesting depth, object members, array elements, string
 * length and total values, and the parser throws CanonicalJsonException at the first violation.
 * Whitespace, unsorted or repeated keys, fractions and exponents are all rejected.
 */
package dev.marrow.weave.json

import java.util.Locale

/**
 * Exact parser and serializer for the Weave JSON family.
 *
 * This format deliberately does not accept or emit floating-point numbers.
 * Every number is a signed 64-bit integer, objects are sorted by UTF-16 code
 * unit, and the parser rejects non-canonical spellings that an ordinary JSON
 * parser would accidentally normalize.
 */
object CanonicalJson {
    /**
     * Limits that one parse enforces; instances come only from STRICT, ledger and patchIr because
     * the constructor is private.
     */
    class Profile private constructor(
        val maxDepth: Int,
        val maxMembers: Int,
        val maxElements: Int,
        val maxString: Int,
        val maxValues: Int,
    ) {
        companion object {
            /**
             * Default limits used by parse when no profile is given.
             */
            @JvmField
            val STRICT: Profile = Profile(8, 64, 512, 4096, 4096)

            @JvmStatic
            fun ledger(
                specFieldBytes: Int,
                maximumSectionEntries: Int,
                maximumDocumentBytes: Int,
            ): Profile {
                require(specFieldBytes >= 0) { "specFieldBytes must be non-negative" }
                require(maximumSectionEntries >= 0) {
                    "maximumSectionEntries must be non-negative"
                }
                require(maximumDocumentBytes >= 0) {
                    "maximumDocumentBytes must be non-negative"
                }
                // Length of padded Base64 for the given byte count, computed in Long so it cannot
                // overflow; for example 32 bytes gives (34 / 3) * 4 = 44 characters.
                val base64Characters = ((specFieldBytes.toLong() + 2L) / 3L) * 4L
                require(base64Characters <= Int.MAX_VALUE.toLong()) {
                    "Base64 string bound exceeds the signed 32-bit range"
                }
                return Profile(
                    maxDepth = STRICT.maxDepth,
                    maxMembers = maximumSectionEntries,
                    maxElements = STRICT.maxElements,
                    maxString = base64Characters.toInt(),
                    maxValues = maximumDocumentBytes,
                )
            }

            /**
             * Only the array bound and the value limit differ from STRICT; the value limit counts
             * parsed values, not bytes.
             */
            @JvmStatic
            fun patchIr(maximumDocumentBytes: Int): Profile {
                require(maximumDocumentBytes >= 0) {
                    "maximumDocumentBytes must be non-negative"
                }
                // Same as STRICT except for a larger array bound and a caller-chosen value limit.
                return Profile(
                    maxDepth = STRICT.maxDepth,
                    maxMembers = STRICT.maxMembers,
                    maxElements = 4096,
                    maxString = STRICT.maxString,
                    maxValues = maximumDocumentBytes,
                )
            }

        }
    }

    @JvmStatic
    @JvmOverloads
    fun parse(text: String, profile: Profile = Profile.STRICT): Any? =
        Parser(text, profile).parseDocument()

    /**
     * Number values must be Long; an Int or Double reaches the else branch of appendCanonical and
     * throws IllegalArgumentException.
     */
    @JvmStatic
    fun canonical(value: Any?): String =
        StringBuilder().also { appendCanonical(it, value) }.toString()

    /**
     * Recurses once per nested List or Map element, so output nesting mirrors the input value with
     * no separators beyond ',' and ':'.
     */
    private fun appendCanonical(output: StringBuilder, value: Any?) {
        when (value) {
            null -> output.append("null")

            is String -> appendQuoted(output, value)
            is Boolean -> output.append(value)
            is Long -> output.append(value)
            is List<*> -> {
                output.append('[')
                value.forEachIndexed { index, element ->
                    if (index != 0) output.append(',')
                    appendCanonical(output, element)
                }
                output.append(']')
            }
            is Map<*, *> -> {
                @Suppress("UNCHECKED_CAST")
                val map = value as Map<String, Any?>
                output.append('{')
                // String.sorted orders keys by UTF-16 code unit, the same comparison the parser
                // uses to require strictly ascending keys.
                map.keys.sorted().forEachIndexed { index, key ->
                    if (index != 0) output.append(',')
                    appendQuoted(output, key)
                    output.append(':')
                    appendCanonical(output, map[key])
                }
                output.append('}')
            }
            else -> throw IllegalArgumentException(
                "Unsupported canonical JSON value ${value::class.java.name}",
            )
        }
    }

    /**
     * Throws on an unpaired surrogate instead of writing it, so every written string is
     * well-formed UTF-16.
     */
    private fun appendQuoted(output: StringBuilder, value: String) {
        output.append('"')
        var index = 0
        while (index < value.length) {
            val character = value[index]
            when {
                // A valid pair is copied as two raw characters and skips the escape table below.
                character.isHighSurrogate() -> {
                    require(index + 1 < value.length && value[index + 1].isLowSurrogate()) {
                        "Canonical JSON string contains an unpaired high surrogate"
                    }
                    output.append(character).append(value[index + 1])
                    index += 2
                    continue
                }
                character.isLowSurrogate() -> throw IllegalArgumentException(
                    "Canonical JSON string contains an unpaired low surrogate",
                )
            }
            when (character) {
                '"' -> output.append("\\\"")
                '\\' -> output.append("\\\\")
                '\b' -> output.append("\\b")
                '\u000C' -> output.append("\\f")
                '\n' -> output.append("\\n")
                '\r' -> output.append("\\r")
                '\t' -> output.append("\\t")
                else -> {
                    if (character.code < 0x20) {
                        output.append(String.format(Locale.ROOT, "\\u%04x", character.code))
                    } else {
                        output.append(character)
                    }
                }
            }
            index += 1
        }
        output.append('"')
    }

    /**
     * Holds mutable position and count state, so each instance serves exactly one parseDocument
     * call.
     */
    private class Parser(private val text: String, private val profile: Profile) {
        private var position = 0
        /**
         * Counts every value parsed, containers included; [1,[2]] counts four.
         */
        private var values = 0

        /**
         * Rejects any character left after the first complete value, including trailing
         * whitespace.
         */
        fun parseDocument(): Any? {
            val value = parseValue(0)
            if (position != text.length) fail("Trailing data after canonical JSON document")
            return value
        }

        /**
         * The top-level value has depth 0, so with maxDepth 8 a value at depth 8 is accepted and
         * one at depth 9 fails.
         */
        private fun parseValue(depth: Int): Any? {
            if (depth > profile.maxDepth) fail("Canonical JSON nesting exceeds ${profile.maxDepth}")
            values += 1
            if (values > profile.maxValues) {
                fail("Canonical JSON exceeds ${profile.maxValues} values")
            }
            // No whitespace is skipped, so a space before any value lands in the else branch and
            // fails.
            return when (peek()) {
                '{' -> parseObject(depth)
                '[' -> parseArray(depth)
                '"' -> parseString()
                '-', in '0'..'9' -> parseInteger()
                't' -> parseKeyword("true", true)
                'f' -> parseKeyword("false", false)
                'n' -> parseKeyword("null", null)
                else -> fail("Unexpected character at $position")
            }
        }

        /**
         * Members come back in a LinkedHashMap, which keeps them in their ascending text order.
         */
        private fun parseObject(depth: Int): Map<String, Any?> {
            expect('{')
            val result = LinkedHashMap<String, Any?>()
            if (peek() == '}') {
                position += 1
                return result
            }
            var previousKey: String? = null
            while (true) {
                val key = parseString()
                // Using <= also rejects a repeated key, since equal strings compare to 0.
                if (previousKey != null && key.compareTo(previousKey) <= 0) {
                    fail("Canonical JSON keys are not strictly ascending")
                }
                previousKey = key
                // Checked before the value is parsed, so the object fails as soon as member number
                // maxMembers + 1 appears.
                if (result.size >= profile.maxMembers) {
                    fail("Canonical JSON object exceeds ${profile.maxMembers} members")
                }
                expect(':')
                result[key] = parseValue(depth + 1)
                when (val next = next()) {
                    ',' -> continue
                    '}' -> return result
                    else -> fail("Unexpected '$next' in canonical JSON object")
                }
            }
        }

        /**
         * An empty array returns at once; a trailing comma before ']' fails because parseValue
         * then sees ']'.
         */
        private fun parseArray(depth: Int): List<Any?> {
            expect('[')
            val result = ArrayList<Any?>()
            if (peek() == ']') {
                position += 1
                return result
            }
            while (true) {
                // Fails on the element after the first maxElements, before that element is parsed.
                if (result.size >= profile.maxElements) {
                    fail("Canonical JSON array exceeds ${profile.maxElements} elements")
                }
                result += parseValue(depth + 1)
                when (val next = next()) {
                    ',' -> continue
                    ']' -> return result
                    else -> fail("Unexpected '$next' in canonical JSON array")
                }
            }
        }

        /**
         * Also reads object keys, so keys get the same length and escape rules as values.
         */
        private fun parseString(): String {
            expect('"')
            val result = StringBuilder()
            while (true) {
                // Checked before each character is read, against the decoded length rather than
                // the source length.
                if (result.length > profile.maxString) {
                    fail("Canonical JSON string exceeds ${profile.maxString} characters")
                }
                when (val character = next()) {
                    '"' -> return result.toString()
                    '\\' -> result.append(parseEscape())
                    else -> when {
                        // Raw control characters must be escaped, and raw surrogates must form
                        // whole pairs.
                        character.code < 0x20 ->
                            fail("Raw control character in canonical JSON string")
                        // Takes the next character unconditionally; at the end of input next fails
                        // as truncated.
                        character.isHighSurrogate() -> {
                            val low = next()
                            if (!low.isLowSurrogate()) {
                                fail("Raw high surrogate is not followed by a low surrogate")
                            }
                            result.append(character).append(low)
                        }
                        character.isLowSurrogate() -> {
                            fail("Raw low surrogate has no preceding high surrogate")
                        }
                        else -> result.append(character)
                    }
                }
            }
        }

        /**
         * Accepts only the short escapes the serializer writes; an escaped slash or any other
         * marker fails.
         */
        private fun parseEscape(): String {
            return when (val marker = next()) {
                '"' -> "\""
                '\\' -> "\\"
                'b' -> "\b"
                'f' -> "\u000C"
                'n' -> "\n"
                'r' -> "\r"
                't' -> "\t"
                'u' -> {
                    val first = parseUnicodeEscapeUnit()
                    // Only control characters are written as \u escapes; everything else, surrogate
                    // pairs included, is spelled raw.
                    if (first.code >= 0x20) {
                        fail("Non-canonical unicode escape")
                    }
                    first.toString()
                }
                else -> fail("Non-canonical escape '\\$marker'")
            }
        }

        /**
         * Reads exactly four hex digits; for "001f" the shifts give ((0 * 16 + 0) * 16 + 1) * 16 +
         * 15 = 0x1f.
         */
        private fun parseUnicodeEscapeUnit(): Char {
            var value = 0
            repeat(4) {
                // Hex digits must be lower-case ASCII.
                val hex = next()
                val digit = if (hex in '0'..'9' || hex in 'a'..'f') Character.digit(hex, 16) else -1
                if (digit < 0) fail("Invalid canonical JSON unicode escape")
                value = (value shl 4) or digit
            }
            return value.toChar()
        }

        /**
         * The caller has already seen '-' or a digit at position, so text[position] is in range.
         */
        private fun parseInteger(): Long {
            val start = position
            if (text[position] == '-') position += 1
            val digitsStart = position
            while (position < text.length && text[position] in '0'..'9') position += 1
            val digits = text.substring(digitsStart, position)
            // Rejects a bare '-', leading zeros such as 01, the spelling -0 and any run of more
            // than 12 digits.
            if (
                digits.isEmpty() ||
                digits.length > 12 ||
                (digits.length > 1 && digits[0] == '0') ||
                (text[start] == '-' && digits == "0")
            ) {
                fail("Invalid canonical JSON integer")
            }
            return try {
                text.substring(start, position).toLong()
            } catch (_: NumberFormatException) {
                fail("Invalid canonical JSON integer")
            }
        }

        private fun parseKeyword(keyword: String, value: Any?): Any? {
            // startsWith at an offset near the end simply returns false, so a cut-off keyword
            // fails here rather than with an index error.
            if (!text.startsWith(keyword, position)) fail("Invalid token at $position")
            position += keyword.length
            return value
        }

        /**
         * Every read goes through this check, so running off the end always raises
         * CanonicalJsonException rather than an index exception.
         */
        private fun peek(): Char {
            if (position !in text.indices) fail("Canonical JSON document is truncated")
            return text[position]
        }

        private fun next(): Char = peek().also { position += 1 }

        /**
         * The reported index is position - 1 because next has already moved past the mismatched
         * character.
         */
        private fun expect(expected: Char) {
            val actual = next()
            if (actual != expected) {
                fail("Expected '$expected' at ${position - 1}, found '$actual'")
            }
        }

        /**
         * Returns Nothing, so calls can stand in when branches and after checks as if they
         * returned a value.
         */
        private fun fail(message: String): Nothing = throw CanonicalJsonException(message)
    }
}
