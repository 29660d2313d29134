/*
 * Holds a build identifier string, failing construction unless it matches BUILD_ID_PATTERN;
 * ordering and printing use the raw string.
 */
package dev.marrow.modulo.common

/**
 * Validated build identifier.
 */
data class BuildId(val value: String) : Comparable<BuildId> {
    init {
        require(value.matches(BUILD_ID_PATTERN)) { "Invalid build ID: $value" }
    }

    override fun compareTo(other: BuildId): Int = value.compareTo(other.value)

    override fun toString(): String = value
}
