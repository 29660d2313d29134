package dev.marrow.modulo.fabric.internal.cache

/**
 * Lifecycle of a content-addressed cache: open, closing, closed.
 */
internal enum class CacheLifecycleState {
    OPEN,
    CLOSING,
    CLOSED,
}
