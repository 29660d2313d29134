package dev.marrow.modulo.common

/**
 * Identifier of a scope, restricted to a small ASCII grammar and at most
 * [MAXIMUM_CHARACTERS] characters.
 */
data class ScopeId(val value: String) : Comparable<ScopeId> {
    init {
        // Length is checked before the pattern, so an empty or over-long value fails without
        // running the regex.
        require(value.length in 1..MAXIMUM_CHARACTERS && SCOPE_ID_PATTERN.matches(value)) {
            "Invalid scope ID: $value"
        }
    }

    /**
     * Ordering is plain String order by UTF-16 code units, consistent with equals on value.
     */
    override fun compareTo(other: ScopeId): Int = value.compareTo(other.value)

    override fun toString(): String = value

    companion object {
        const val MAXIMUM_CHARACTERS = 128
    }
}
