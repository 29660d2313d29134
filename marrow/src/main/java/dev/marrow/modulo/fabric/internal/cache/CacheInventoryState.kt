/*
 * Three presence states for a cached object: complete, partial or missing.
 */
package dev.marrow.modulo.fabric.internal.cache

internal enum class CacheInventoryState {
    COMPLETE,
    PARTIAL,
    MISSING,
}
