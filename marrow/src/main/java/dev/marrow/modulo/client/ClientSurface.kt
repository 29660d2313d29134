package dev.marrow.modulo.client

import dev.marrow.modulo.common.content.ContentKey
import net.minecraft.resources.Identifier

/**
 * A dynamic Modulo-owned texture surface.
 */
interface ClientSurface : AutoCloseable {
    /** The content key that owns this surface. */
    val key: ContentKey
    /** Texture width in pixels. */
    val width: Int
    /** Texture height in pixels. */
    val height: Int
    /** Identifier of the surface's texture. */
    val textureId: Identifier

    /** Releases the surface. */
    override fun close()
}
