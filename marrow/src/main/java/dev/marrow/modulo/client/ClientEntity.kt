package dev.marrow.modulo.client

import net.minecraft.client.renderer.entity.EntityRendererProvider
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.ai.attributes.AttributeSupplier

/**
 * An entity type bundled with its optional client-only presentation.
 *
 * [attributes] is the type's attribute supplier, absent for a type that
 * declares no attributes. [renderer] is the renderer provider for the type's
 * entities.
 */
class ClientEntity(
    val type: EntityType<*>,
    val attributes: AttributeSupplier? = null,
    val renderer: EntityRendererProvider<*>? = null,
)
