/*
 * Identifier of the form namespace:path that can only be built through parse. Ordering, equality
 * and hashing all use the raw string.
 */
package dev.marrow.modulo.protocol

class NamespacedId private constructor(val value: String) : Comparable<NamespacedId> {
    override fun compareTo(other: NamespacedId) = value.compareTo(other.value)
    override fun equals(other: Any?) = other is NamespacedId && value == other.value
    override fun hashCode() = value.hashCode()
    override fun toString() = value

    companion object {
        private val GRAMMAR = "[a-z0-9_.-]+:[a-z0-9_./-]+".toRegex()

        @JvmStatic
        fun parse(value: String): NamespacedId {
            // The grammar admits only ASCII, so the 128-char cap is also a byte cap; "a:b" passes,
            // while "A:b" or "a:" throws BAD_FRAME.
            if (value.length > 128 || !GRAMMAR.matches(value)) {
                throw ProtocolException(ProtocolErrorCode.BAD_FRAME, "Invalid namespaced identifier")
            }
            return NamespacedId(value)
        }
    }
}
