/*
 * Tells whether publication wrote the object or found it already present.
 */
package dev.marrow.modulo.fabric.internal.cache

internal enum class CachePublicationDisposition {
    PUBLISHED,
    EXISTING,
}
