package dev.marrow.modulo.client

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider
import net.minecraft.core.BlockPos
import net.minecraft.world.level.block.Block
import net.minecraft.world.level.block.entity.BlockEntity
import net.minecraft.world.level.block.entity.BlockEntityType
import net.minecraft.world.level.block.state.BlockState

/**
 * A block-entity type's client-side facts.
 *
 * - [renderer] is the renderer provider for the block entities of a [blocks]
 *   member.
 * - [onConstructed] receives the constructed type.
 * - [constructor] builds the block entity for a block state of a [blocks]
 *   member.
 */
class ClientBlockEntitySpec(
    val blocks: Set<Block>,
    val renderer: BlockEntityRendererProvider<*, *>? = null,
    val onConstructed: ((BlockEntityType<*>) -> Unit)? = null,
    val constructor: (BlockEntityType<*>, BlockPos, BlockState) -> BlockEntity,
) {
    /**
     * Construction fails with IllegalArgumentException when blocks is empty, so every spec names
     * at least one owning block for its renderer and constructor.
     */
    init {
        require(blocks.isNotEmpty()) { "A block entity must declare at least one owning block" }
    }
}
