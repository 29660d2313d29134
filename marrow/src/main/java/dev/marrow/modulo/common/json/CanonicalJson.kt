/*
 * Reads and writes a strict JSON subset in which each value has exactly one text form: no
 * whitespace, integers of at most 12 digits, object keys in strictly ascending order and a fixed
 * set of escapes. canonical walks a value tree recursively into one StringBuilder, and every
 * string goes through appendQuoted, which quote and stringArray share. parse creates a Parser
 * whose single cursor moves forward through the text, with parseValue choosing a recursive-descent
 * method by the next character. Parse errors surface as CanonicalJsonException, while the writer
 * rejects bad input with IllegalArgumentException. Parsed objects come back as LinkedHashMap,
 * arrays as ArrayList and numbers as Long.
 */
package dev.marrow.modulo.common.json

object CanonicalJson {

    /**
     * The bound matches the parser's 12-digit limit, so every Long the writer accepts can be read
     * back.
     */
    private const val MAX_INTEGER = 999_999_999_999L // 12 ASCII digits

    @JvmStatic
    fun parse(text: String): Any? {
        // A fresh Parser per call is needed because its cursor is mutable.
        return Parser(text).parseDocument()
    }

    @JvmStatic
    fun canonical(value: Any?): String = buildString { appendCanonical(this, value) }

    @JvmStatic
    fun quote(value: String): String = buildString { appendQuoted(this, value) }

    @JvmStatic
    fun stringArray(values: Collection<String>): String =
        values.sorted().joinToString(prefix = "[", postfix = "]", separator = ",") { quote(it) }

    private fun appendCanonical(output: StringBuilder, value: Any?) {
        when (value) {
            null -> output.append("null")
            is String -> appendQuoted(output, value)
            is Boolean -> output.append(value)
            is Byte, is Short, is Int -> output.append(value)
            is Long -> {
                require(value in -MAX_INTEGER..MAX_INTEGER) { "Canonical JSON integer exceeds 12 digits" }
                output.append(value)
            }
            is List<*> -> {
                output.append('[')
                value.forEachIndexed { index, element ->
                    if (index != 0) {
                        output.append(',')
                    }
                    appendCanonical(output, element)
                }
                output.append(']')
            }
            is Map<*, *> -> {
                // A null key fails this check too, like any other key that is not a String.
                require(value.keys.all { it is String }) { "Canonical JSON object keys must be strings" }
                @Suppress("UNCHECKED_CAST")
                val objectValue = value as Map<String, Any?>
                output.append('{')
                // Keys are sorted with String.compareTo, the same comparison the parser uses to
                // demand ascending keys, and map keys are distinct, so written objects pass that
                // check.
                objectValue.keys.sorted().forEachIndexed { index, key ->
                    if (index != 0) {
                        output.append(',')
                    }
                    appendQuoted(output, key)
                    output.append(':')
                    appendCanonical(output, objectValue[key])
                }
                output.append('}')
            }
            else -> throw IllegalArgumentException(
                "Unsupported canonical JSON value ${value.javaClass.name}"
            )
        }
    }

    private fun appendQuoted(output: StringBuilder, value: String) {
        // Reserves room for the unescaped text plus both quotes, and escapes can still grow the
        // builder.
        output.ensureCapacity(output.length + value.length + 2)
        output.append('"')
        // chunkStart marks the first character not yet copied, so runs of plain characters are
        // copied in one append when an escape interrupts them or at the end.
        var chunkStart = 0
        var index = 0
        while (index < value.length) {
            when (val character = value[index]) {
                '"' -> {
                    output.append(value, chunkStart, index).append("\\\"")
                    chunkStart = index + 1
                }
                '\\' -> {
                    output.append(value, chunkStart, index).append("\\\\")
                    chunkStart = index + 1
                }
                '\b' -> {
                    output.append(value, chunkStart, index).append("\\b")
                    chunkStart = index + 1
                }
                '\u000C' -> {
                    output.append(value, chunkStart, index).append("\\f")
                    chunkStart = index + 1
                }
                '\n' -> {
                    output.append(value, chunkStart, index).append("\\n")
                    chunkStart = index + 1
                }
                '\r' -> {
                    output.append(value, chunkStart, index).append("\\r")
                    chunkStart = index + 1
                }
                '\t' -> {
                    output.append(value, chunkStart, index).append("\\t")
                    chunkStart = index + 1
                }
                else -> when {
                    // A valid pair is copied raw: the low half is skipped here, and both halves go
                    // out with the surrounding chunk.
                    character.isHighSurrogate() -> {
                        require(
                            index + 1 < value.length && value[index + 1].isLowSurrogate()
                        ) { "Canonical JSON string contains an unpaired high surrogate" }
                        index += 1
                    }
                    character.isLowSurrogate() -> {
                        throw IllegalArgumentException(
                            "Canonical JSON string contains an unpaired low surrogate"
                        )
                    }
                    character.code < 0x20 -> {
                        output.append(value, chunkStart, index)
                            .append("\\u00")
                            .append(HEX_DIGITS[character.code ushr 4])
                            .append(HEX_DIGITS[character.code and 0x0F])
                        chunkStart = index + 1
                    }
                }
            }
            index += 1
        }
        // Flushes the last chunk, which is the whole value when nothing needed escaping.
        output.append(value, chunkStart, value.length).append('"')
    }

    /**
     * No whitespace is skipped anywhere, so a space or newline between tokens is an error.
     */
    private class Parser(private val text: String) {
        private var position = 0

        fun parseDocument(): Any? {
            val value = parseValue()
            // Without this check a valid prefix such as "[]x" would be accepted.
            if (position != text.length) {
                fail("Trailing data after canonical JSON document")
            }
            return value
        }

        private fun parseValue(): Any? {
            // Each branch consumes exactly one value and leaves position on the character after
            // it.
            return when (peek()) {
                '{' -> parseObject()
                '[' -> parseArray()
                '"' -> parseString()
                '-', in '0'..'9' -> parseInteger()
                't' -> parseKeyword("true", true)
                'f' -> parseKeyword("false", false)
                'n' -> parseKeyword("null", null)
                else -> fail("Unexpected character at $position")
            }
        }

        private fun parseObject(): Map<String, Any?> {
            expect('{')
            // LinkedHashMap keeps insertion order, which the check below forces to be ascending
            // key order.
            val result = LinkedHashMap<String, Any?>()
            if (peek() == '}') {
                position += 1
                return result
            }
            var previousKey: String? = null
            while (true) {
                // Keys must be quoted strings, so a trailing comma such as {"a":1,} fails in
                // expect.
                val key = parseString()
                // Rejects duplicates as well as out-of-order keys: "b" then "a", or "a" then "a",
                // makes compareTo return zero or less.
                if (previousKey != null && key <= previousKey) {
                    fail("Canonical JSON keys are not strictly ascending")
                }
                previousKey = key
                expect(':')
                result[key] = parseValue()
                when (val separator = next()) {
                    ',' -> Unit
                    '}' -> return result
                    else -> fail("Unexpected '$separator' in canonical JSON object")
                }
            }
        }

        private fun parseArray(): List<Any?> {
            expect('[')
            val result = ArrayList<Any?>()
            if (peek() == ']') {
                position += 1
                return result
            }
            while (true) {
                // A trailing comma such as [1,] fails here because parseValue sees ']'.
                result += parseValue()
                when (val separator = next()) {
                    ',' -> Unit
                    ']' -> return result
                    else -> fail("Unexpected '$separator' in canonical JSON array")
                }
            }
        }

        private fun parseString(): String {
            expect('"')
            // output stays null until the first backslash, so a string without escapes is returned
            // as one substring.
            var chunkStart = position
            var output: StringBuilder? = null
            while (true) {
                when (val character = next()) {
                    '"' -> return output?.append(text, chunkStart, position - 1)?.toString()
                        ?: text.substring(chunkStart, position - 1)
                    '\\' -> {
                        val builder = output ?: StringBuilder().also { output = it }
                        // position - 1 drops the backslash, and chunkStart then moves past the
                        // whole escape.
                        builder.append(text, chunkStart, position - 1)
                        parseEscape(builder)
                        chunkStart = position
                    }
                    else -> when {
                        // Raw control characters must be escaped, but DEL (0x7F) is not below 0x20
                        // and passes.
                        character.code < 0x20 -> fail("Raw control character in canonical JSON string")
                        character.isHighSurrogate() -> {
                            // Consumes the low half so the pair stays in the current chunk. End of
                            // input fails in peek instead.
                            if (!next().isLowSurrogate()) {
                                fail("Raw high surrogate is not followed by a low surrogate")
                            }
                        }
                        character.isLowSurrogate() -> {
                            fail("Raw low surrogate has no preceding high surrogate")
                        }
                    }
                }
            }
        }

        private fun parseEscape(output: StringBuilder) {
            when (val escaped = next()) {
                '"' -> output.append('"')
                '\\' -> output.append('\\')
                'b' -> output.append('\b')
                'f' -> output.append('\u000C')
                'n' -> output.append('\n')
                'r' -> output.append('\r')
                't' -> output.append('\t')
                'u' -> {
                    val first = parseUnicodeEscapeUnit()
                    if (first.isHighSurrogate()) {
                        // The || short-circuits, so the second next() runs only after a backslash
                        // was read.
                        if (next() != '\\' || next() != 'u') {
                            fail("Escaped high surrogate is not followed by a low surrogate")
                        }
                        val second = parseUnicodeEscapeUnit()
                        if (!second.isLowSurrogate()) {
                            fail("Escaped high surrogate is not followed by a low surrogate")
                        }
                        output.append(first).append(second)
                    } else if (first.isLowSurrogate()) {
                        fail("Escaped low surrogate has no preceding high surrogate")
                    } else {
                        output.append(first)
                    }
                }
                else -> fail("Non-canonical escape '\\$escaped'")
            }
        }

        private fun parseUnicodeEscapeUnit(): Char {
            var value = 0
            repeat(4) {
                // Hex digits of either case are accepted. For example, "00e9" gives the digits 0,
                // 0, 14 and 9, which accumulate to 0xE9 = 233.
                val digit = when (val character = next()) {
                    in '0'..'9' -> character - '0'
                    in 'a'..'f' -> character - 'a' + 10
                    in 'A'..'F' -> character - 'A' + 10
                    else -> fail("Invalid canonical JSON unicode escape")
                }
                value = (value shl 4) or digit
            }
            return value.toChar()
        }

        private fun parseInteger(): Long {
            // Only reached when peek saw '-' or a digit, so this index is in range.
            val negative = text[position] == '-'
            if (negative) {
                position += 1
            }
            val digitsStart = position
            var result = 0L
            while (position < text.length) {
                val character = text[position]
                if (character !in '0'..'9') {
                    break
                }
                // Fails as soon as a 13th digit would be read, so result never exceeds
                // 999,999,999,999 and cannot overflow.
                if (position - digitsStart == 12) {
                    fail("Invalid canonical JSON integer")
                }
                result = (result * 10L) + (text[position] - '0')
                position += 1
            }
            val digits = position - digitsStart
            // Rejects "-" alone, leading zeros and "-0", while "0" alone is allowed. For example,
            // "-042" has digits = 3 and a leading '0', so it fails.
            if (digits == 0 || (digits > 1 && text[digitsStart] == '0') || (negative && result == 0L)) {
                fail("Invalid canonical JSON integer")
            }
            return if (negative) -result else result
        }

        private fun parseKeyword(keyword: String, value: Any?): Any? {
            // Only the prefix is checked: "truex" yields true here, and the caller then rejects
            // 'x' as a separator or as trailing data.
            if (!text.startsWith(keyword, position)) {
                fail("Invalid token at $position")
            }
            position += keyword.length
            return value
        }

        private fun peek(): Char {
            // Every read past the end fails here, so truncation anywhere produces this message.
            if (position !in text.indices) {
                fail("Canonical JSON document is truncated")
            }
            return text[position]
        }

        private fun next(): Char = peek().also { position += 1 }

        private fun expect(expected: Char) {
            val actual = next()
            if (actual != expected) {
                // position - 1 is the offset of the mismatched character, because next() has
                // already advanced.
                fail("Expected '$expected' at ${position - 1}, found '$actual'")
            }
        }

        /**
         * The Nothing return type lets fail stand in value positions, such as a digit branch in
         * parseUnicodeEscapeUnit.
         */
        private fun fail(message: String): Nothing {
            throw CanonicalJsonException(message)
        }
    }

    /**
     * Indexed by a nibble from 0 to 15, giving lowercase hex letters.
     */
    private const val HEX_DIGITS = "0123456789abcdef"
}
