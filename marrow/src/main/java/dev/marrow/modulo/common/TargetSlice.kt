package dev.marrow.modulo.common

/**
 * A target slice is the deployment side that owns an action or its side effect.
 */
enum class TargetSlice {
    /**
     * Ordinals follow declaration order, so reordering changes ordinal values and compareTo
     * results.
     */
    CLIENT,
    SERVER,
    PROXY,
}
