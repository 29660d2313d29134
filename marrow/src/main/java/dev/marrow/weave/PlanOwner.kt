/*
 * A package id checked against PLAN_OWNER_PATTERN on construction; its string ordering sets the
 * package order in compiled generations.
 */
package dev.marrow.weave

/** Immutable, validated plan owner value. */
public data class PlanOwner(public val value: String) : Comparable<PlanOwner> {
    init {
        require(PLAN_OWNER_PATTERN.matches(value)) { "Invalid plan owner: $value" }
    }

    override fun compareTo(other: PlanOwner): Int = value.compareTo(other.value)
    override fun toString(): String = value
}
