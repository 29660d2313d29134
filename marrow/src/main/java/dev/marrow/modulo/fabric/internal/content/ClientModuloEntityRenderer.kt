package dev.marrow.modulo.fabric.internal.content

import net.minecraft.client.renderer.entity.EntityRenderer
import net.minecraft.client.renderer.entity.EntityRendererProvider
import net.minecraft.client.renderer.entity.state.EntityRenderState
import net.minecraft.world.entity.Entity

/**
 * Minimal renderer for Modulo entities. It renders no model, but keeps Minecraft's normal
 * entity render-state flow and sets the shadow radius.
 */
internal class ClientModuloEntityRenderer(
    context: EntityRendererProvider.Context,
    shadow: Float,
) : EntityRenderer<Entity, EntityRenderState>(context) {
    init {
        shadowRadius = shadow
    }

    /**
     * Only the base render state is needed, because no model is drawn and just the shadow applies.
     */
    override fun createRenderState(): EntityRenderState = EntityRenderState()
}
