/*
 * Pairs a NEW cluster's allocation and initialization instructions, checked at construction to
 * share one target method.
 */
package dev.marrow.weave.engine

data class CanonicalNewClusterIdentity(
    val allocation: SourceInstructionId,
    val initialization: SourceInstructionId,
) {
    init {
        require(allocation.methodKey == initialization.methodKey) {
            "NEW-cluster instructions must belong to the same target method"
        }
        // The check is strict, so equal ordinals, such as 5 and 5, are rejected.
        require(allocation.baselineOrdinal < initialization.baselineOrdinal) {
            "NEW-cluster allocation must precede initialization in the baseline"
        }
    }
}
