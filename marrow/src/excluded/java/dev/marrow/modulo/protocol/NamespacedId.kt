/*
 * Identifier of the form namespace:path/vN, ordered and compared by its string, and parse is the
 * only way to build one.
 */
package dev.marrow.modulo.protocol

class NamespacedId private constructor(val value: String) : Comparable<NamespacedId> {
    override fun compareTo(other: NamespacedId): Int = value.compareTo(other.value)

    override fun equals(other: Any?): Boolean = other is NamespacedId && value == other.value

    override fun hashCode(): Int = value.hashCode()

    override fun toString(): String = value

    companion object {
        private val GRAMMAR = Regex("[a-z][a-z0-9_.-]{0,63}:[a-z][a-z0-9_.-]{0,63}/v[1-9][0-9]*")

        @JvmStatic
        fun parse(value: String): NamespacedId {
            // Digits after the last "/v"; a number too big for Int gives null, and null or values
            // above 0xFFFF fail the check below, so "a:b/v70000" is rejected even though the
            // grammar accepts it.
            val version = value.substringAfterLast("/v", missingDelimiterValue = "").toIntOrNull()
            if (value.length <= 128 && GRAMMAR.matches(value) && version in 1..0xFFFF) {
                return NamespacedId(value)
            }
            throw ProtocolException(ProtocolErrorCode.BAD_FRAME, "Invalid namespaced identifier")
        }
    }
}
