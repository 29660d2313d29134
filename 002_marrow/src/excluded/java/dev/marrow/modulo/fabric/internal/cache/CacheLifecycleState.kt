package dev.marrow.modulo.fabric.internal.cache

/**
 * Private at top level, so only code in this file uses it.
 */
private enum class CacheLifecycleState {
    OPEN,
    CLOSING,
    CLOSED,
}
