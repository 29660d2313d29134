package dev.marrow.modulo.engine.game.alias

import dev.marrow.modulo.content.spec.FluidPhysicsTuning
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.item.Item
import net.minecraft.world.level.BlockGetter
import net.minecraft.world.level.LevelAccessor
import net.minecraft.world.level.LevelReader
import net.minecraft.world.level.block.Block
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.level.block.LiquidBlock
import net.minecraft.world.level.block.entity.BlockEntity
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.level.block.state.StateDefinition
import net.minecraft.world.level.material.FlowingFluid
import net.minecraft.world.level.material.Fluid
import net.minecraft.world.level.material.FluidState

/**
 * A Minecraft fluid backed by a [FluidBridge]. A flowing fluid carries an integer `level` 1-8; a source is amount 8
 * at full height. Spread distance, drop-off and tick delay all follow the spec's viscosity.
 */
sealed class ModuloFluid(protected val bridge: FluidBridge) : FlowingFluid() {

    /**
     * A fluid with no flowing form reports its source here too, so flow lookups never get null.
     */
    override fun getFlowing(): Fluid = bridge.flowing ?: bridge.source
    override fun getSource(): Fluid = bridge.source
    override fun getBucket(): Item = bridge.bucket

    override fun canConvertToSource(level: ServerLevel): Boolean = bridge.spec.canConvertToSource

    /**
     * The block entity is looked up only when the state has one, so the drops can include what it
     * holds.
     */
    override fun beforeDestroyingBlock(level: LevelAccessor, pos: BlockPos, state: BlockState) {
        val blockEntity = if (state.hasBlockEntity()) level.getBlockEntity(pos) else null
        Block.dropResources(state, level, pos, blockEntity)
    }

    /**
     * Slope distance, drop-off and tick delay all come from viscosity, so changing it changes all
     * three together.
     */
    override fun getSlopeFindDistance(level: LevelReader): Int = FluidPhysicsTuning.slopeFindDistance(bridge.spec.viscosity)

    override fun getDropOff(level: LevelReader): Int = FluidPhysicsTuning.dropOff(bridge.spec.viscosity)

    override fun getTickDelay(level: LevelReader): Int = FluidPhysicsTuning.tickDelay(bridge.spec.viscosity)

    override fun getExplosionResistance(): Float = 100f

    // Never displaced by another fluid.
    override fun canBeReplacedWith(state: FluidState, level: BlockGetter, pos: BlockPos, fluid: Fluid, direction: Direction): Boolean = false

    /**
     * Identity match: only this bridge's own source and flowing instances count as the same fluid.
     */
    override fun isSame(fluid: Fluid): Boolean = fluid === bridge.source || fluid === bridge.flowing

    override fun createLegacyBlock(state: FluidState): BlockState {
        // Without a liquid block the fluid places as air.
        if (!bridge.hasLiquidBlock()) return Blocks.AIR.defaultBlockState()
        // The fluid amount is mapped onto the block's LEVEL property; a source maps to level 0.
        return bridge.liquidBlock.defaultBlockState().setValue(LiquidBlock.LEVEL, getLegacyLevel(state))
    }

    /** The spreading form, at every depth of its flow. */
    class Flowing(bridge: FluidBridge) : ModuloFluid(bridge) {
        override fun createFluidStateDefinition(builder: StateDefinition.Builder<Fluid, FluidState>) {
            super.createFluidStateDefinition(builder)
            builder.add(FlowingFluid.LEVEL)
        }

        override fun isSource(state: FluidState): Boolean = false
        /**
         * Amount is read straight from LEVEL, so it is 1-8 for every flowing state.
         */
        override fun getAmount(state: FluidState): Int = state.getValue(FlowingFluid.LEVEL)
    }

    /** A fluid that exists only as a full source and does not spread. */
    class SingleForm(bridge: FluidBridge) : ModuloFluid(bridge) {
        override fun isSource(state: FluidState): Boolean = true
        /**
         * Fixed at a full source whatever the state's LEVEL value is.
         */
        override fun getAmount(state: FluidState): Int = 8
        // Declares the same `level` property as the spreading form.
        override fun createFluidStateDefinition(builder: StateDefinition.Builder<Fluid, FluidState>) {
            // LEVEL is declared even though the amount ignores it, so its states carry the same
            // property as Flowing.
            super.createFluidStateDefinition(builder)
            builder.add(FlowingFluid.LEVEL)
        }
    }

    /** The source form; it declares no `level` property. */
    class Source(bridge: FluidBridge) : ModuloFluid(bridge) {
        /**
         * With no LEVEL declared, each Source has a single fluid state.
         */
        override fun isSource(state: FluidState): Boolean = true
        override fun getAmount(state: FluidState): Int = 8
    }
}
