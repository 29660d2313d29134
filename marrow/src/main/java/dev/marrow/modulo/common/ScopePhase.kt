package dev.marrow.modulo.common

/**
 * Lifecycle phases of a scope.
 */
enum class ScopePhase {
    /**
     * Ordinals follow declaration order, so reordering changes ordinal values and compareTo
     * results.
     */
    PREPARING,
    READY,
    CLOSING,
    CLOSED,
}
