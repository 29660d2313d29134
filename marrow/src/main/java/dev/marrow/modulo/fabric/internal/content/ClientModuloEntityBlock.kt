/*
 * ClientModuloBlock that is also an EntityBlock, creating its block entity through an assignable
 * factory.
 */
package dev.marrow.modulo.fabric.internal.content

import dev.marrow.modulo.content.spec.BlockSpec

import net.minecraft.core.BlockPos
import net.minecraft.world.level.block.EntityBlock
import net.minecraft.world.level.block.entity.BlockEntity
import net.minecraft.world.level.block.state.BlockBehaviour
import net.minecraft.world.level.block.state.BlockState

class ClientModuloEntityBlock(
    properties: BlockBehaviour.Properties,
    spec: BlockSpec,
) : ClientModuloBlock(properties, spec), EntityBlock {

    /** Builds the block entity for this block at a given position and state. */
    internal lateinit var entityFactory: (BlockPos, BlockState) -> BlockEntity

    /**
     * entityFactory must be assigned before a block entity is requested; reading it unset throws
     * UninitializedPropertyAccessException.
     */
    override fun newBlockEntity(pos: BlockPos, state: BlockState): BlockEntity = entityFactory(pos, state)
}
