/*
 * Wraps a build string checked against PLAN_BUILD_PATTERN on construction; comparison and toString
 * use the raw string.
 */
package dev.marrow.weave

/** Immutable, validated plan build value. */
public data class PlanBuild(public val value: String) : Comparable<PlanBuild> {
    init {
        require(PLAN_BUILD_PATTERN.matches(value)) { "Invalid plan build: $value" }
    }

    override fun compareTo(other: PlanBuild): Int = value.compareTo(other.value)
    override fun toString(): String = value
}
