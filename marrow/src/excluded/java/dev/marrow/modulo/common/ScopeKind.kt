package dev.marrow.modulo.common

/**
 * A scope kind is the semantic category of ownership, independent of the
 * concrete scope instance identifier.
 */
enum class ScopeKind {
    /**
     * Ordinals follow declaration order, so reordering constants changes ordinal values and
     * compareTo results.
     */
    PROCESS,
    CONNECTION,
    NETWORK_PROFILE,
    BACKEND_PROFILE,
    EXTENSION,
}
