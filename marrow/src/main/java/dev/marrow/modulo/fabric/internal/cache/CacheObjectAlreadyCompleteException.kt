package dev.marrow.modulo.fabric.internal.cache

import java.io.IOException

/**
 * Signals that the object is already complete in the cache.
 */
internal class CacheObjectAlreadyCompleteException(message: String) : IOException(message)
