package dev.marrow.modulo.common

/**
 * Operational state of a scope as reported by its owner.
 */
enum class ScopeState {
    OPENING,
    ACTIVE,
    /**
     * FAILED is its own value, distinct from CLOSING and CLOSED; this enum imposes no transitions.
     */
    FAILED,
    CLOSING,
    CLOSED,
}
