/*
 * Keeps an optional compound tag on a block entity and carries it through save and load. Loading
 * reads the entity's saved data as one tag, and saving writes it back only when a tag is held.
 */
package dev.marrow.modulo.engine.game.alias

import com.mojang.serialization.MapCodec
import net.minecraft.core.BlockPos
import net.minecraft.nbt.CompoundTag
import net.minecraft.world.level.block.entity.BlockEntity
import net.minecraft.world.level.block.entity.BlockEntityType
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.level.storage.ValueInput
import net.minecraft.world.level.storage.ValueOutput

/**
 * Holds a captured compound tag and persists it whole with the block entity's saved data.
 */
class TombstoneCaptureBlockEntity(
    type: BlockEntityType<*>,
    pos: BlockPos,
    state: BlockState,
) : BlockEntity(type, pos, state) {

    /**
     * Puts the tag's keys straight into the entity's own saved fields rather than under a single
     * key.
     */
    private val wholeCodec: MapCodec<CompoundTag> = MapCodec.assumeMapUnsafe(CompoundTag.CODEC)

    @Volatile
    private var captured: CompoundTag? = null

    override fun loadAdditional(input: ValueInput) {
        super.loadAdditional(input)
        captured = input.read(wholeCodec).orElse(null)
    }

    override fun saveAdditional(output: ValueOutput) {
        super.saveAdditional(output)
        // When no tag is held, nothing beyond the base data is written.
        captured?.let { output.store(wholeCodec, it) }
    }
}
