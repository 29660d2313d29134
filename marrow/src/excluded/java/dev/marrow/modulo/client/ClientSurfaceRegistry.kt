package dev.marrow.modulo.client

import dev.marrow.modulo.common.content.ContentKey

/** Creates texture surfaces on the client. */
interface ClientSurfaceRegistry {
    /** Creates a surface for [key] with the requested dimensions. */
    fun surface(key: ContentKey, width: Int, height: Int): ClientSurface

    /**
     * Width and height are capped separately, so one surface is at most 1024 by 1024 pixels.
     */
    companion object {
        /** Maximum width or height of one surface. */
        const val MAXIMUM_DIMENSION: Int = 1024
        /** Maximum retained surfaces for one extension. */
        const val MAXIMUM_SURFACES_PER_EXTENSION: Int = 64
    }
}
