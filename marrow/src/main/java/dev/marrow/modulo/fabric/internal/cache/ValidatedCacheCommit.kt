package dev.marrow.modulo.fabric.internal.cache

/**
 * A cache publication together with its pinned object.
 */
internal data class ValidatedCacheCommit(
    val publication: CachePublication,
    val pin: ContentAddressedCache.PinnedObject,
)
