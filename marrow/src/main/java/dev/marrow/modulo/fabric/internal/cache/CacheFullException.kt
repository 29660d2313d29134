package dev.marrow.modulo.fabric.internal.cache

import java.io.IOException

/**
 * IOException signalling that the cache cannot take more data; it carries only a message.
 */
class CacheFullException(message: String) : IOException(message)
