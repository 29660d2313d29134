/*
 * Wraps a package ID that must wholly match PACKAGE_ID_PATTERN, ordered and printed as its plain
 * string.
 */
package dev.marrow.modulo.common

public data class PackageId(public val value: String) : Comparable<PackageId> {
    init {
        require(PACKAGE_ID_PATTERN.matches(value)) { "Invalid package ID: $value" }
    }

    override fun compareTo(other: PackageId): Int = value.compareTo(other.value)

    override fun toString(): String = value
}
