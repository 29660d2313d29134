package dev.marrow.modulo.client

import dev.marrow.modulo.common.content.ContentKey

/**
 * A registry of live-render surfaces, keyed by the content key requesting the
 * texture.
 */
public fun interface ClientSurfaceRegistry {
    /** Returns a surface for [key] with the requested size. */
    public fun surface(key: ContentKey, width: Int, height: Int): ClientSurface
}
