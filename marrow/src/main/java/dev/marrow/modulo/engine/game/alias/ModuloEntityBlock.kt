package dev.marrow.modulo.engine.game.alias

import dev.marrow.modulo.content.spec.BlockSpec
import net.minecraft.core.BlockPos
import net.minecraft.world.level.block.EntityBlock
import net.minecraft.world.level.block.entity.BlockEntity
import net.minecraft.world.level.block.entity.BlockEntityType
import net.minecraft.world.level.block.state.BlockBehaviour
import net.minecraft.world.level.block.state.BlockState

/**
 * A Modulo block that carries a block entity. It creates no block entity until a factory is installed, e.g. by
 * [tombstoneFactory].
 */
class ModuloEntityBlock(
    properties: BlockBehaviour.Properties,
    spec: BlockSpec,
) : ModuloBlock(properties, spec), EntityBlock {
    @Volatile private var entityFactory: ((BlockPos, BlockState) -> BlockEntity?)? = null

    /**
     * Replaces any earlier factory, so every block entity created after this call uses the given
     * type.
     */
    fun tombstoneFactory(type: BlockEntityType<TombstoneCaptureBlockEntity>) {
        entityFactory = { pos, state -> TombstoneCaptureBlockEntity(type, pos, state) }
    }

    /**
     * Until a factory is installed this returns null and the block places with no block entity.
     */
    override fun newBlockEntity(pos: BlockPos, state: BlockState): BlockEntity? = entityFactory?.invoke(pos, state)
}
