package dev.marrow.modulo.fabric.internal.content

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider
import net.minecraft.world.level.block.entity.BlockEntityType

// A constructed block-entity type together with its renderer provider, held in wildcard form.
// The provider may be null.
internal class ConstructedClientBlockEntity(
  val type: BlockEntityType<*>,
  val renderer: BlockEntityRendererProvider<*, *>?,
)
