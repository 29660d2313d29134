package dev.marrow.weave.engine

/** Role an operation plays when patches are composed at one boundary. */
public enum class CompositionRole {
    /**
     * REPLACEMENT is never allowed as a ContinuationNode role; the others are.
     */
    REPLACEMENT, WRAP, MODIFY, MODIFY_ARGS, CONDITION
}
