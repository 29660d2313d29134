/*
 * Implements a flowing fluid whose forms, physics and placed block all come from a shared
 * ClientFluidBridge and its spec. The spec's viscosity sets slope distance, drop-off and tick
 * delay through FluidPhysicsTuning. Source is always a full source, and Flowing reads its amount
 * from LEVEL. SingleForm acts as a full source while still carrying LEVEL.
 */
package dev.marrow.modulo.fabric.internal.content

import dev.marrow.modulo.content.spec.FluidPhysicsTuning
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.item.Item
import net.minecraft.world.item.Items
import net.minecraft.world.level.BlockGetter
import net.minecraft.world.level.LevelAccessor
import net.minecraft.world.level.LevelReader
import net.minecraft.world.level.block.Block
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.level.block.LiquidBlock
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.level.block.state.StateDefinition
import net.minecraft.world.level.material.FlowingFluid
import net.minecraft.world.level.material.Fluid
import net.minecraft.world.level.material.FluidState

sealed class ClientModuloFluid private constructor(
    protected val bridge: ClientFluidBridge,
) : FlowingFluid() {
    /**
     * With no flowing form on the bridge, spreading falls back to the source fluid itself.
     */
    override fun getFlowing(): Fluid = bridge.flowing ?: bridge.source

    override fun getSource(): Fluid = bridge.source

    /**
     * Air means no bucket item is tied to this fluid.
     */
    override fun getBucket(): Item = Items.AIR

    override fun canConvertToSource(level: ServerLevel): Boolean = bridge.spec.canConvertToSource

    /**
     * Drops the replaced block's items, passing its block entity only when the state has one.
     */
    override fun beforeDestroyingBlock(level: LevelAccessor, pos: BlockPos, state: BlockState) {
        val blockEntity = if (state.hasBlockEntity()) level.getBlockEntity(pos) else null
        Block.dropResources(state, level, pos, blockEntity)
    }

    override fun getSlopeFindDistance(level: LevelReader): Int =
        FluidPhysicsTuning.slopeFindDistance(bridge.spec.viscosity)

    override fun getDropOff(level: LevelReader): Int = FluidPhysicsTuning.dropOff(bridge.spec.viscosity)

    override fun getTickDelay(level: LevelReader): Int = FluidPhysicsTuning.tickDelay(bridge.spec.viscosity)

    override fun getExplosionResistance(): Float = 100f

    /**
     * Returning false stops any other fluid from replacing this one.
     */
    override fun canBeReplacedWith(
        state: FluidState,
        level: BlockGetter,
        pos: BlockPos,
        fluid: Fluid,
        direction: Direction,
    ): Boolean = false

    /**
     * A null flowing form never equals a real fluid, so in that case only the source matches.
     */
    override fun isSame(fluid: Fluid): Boolean = fluid == bridge.source || fluid == bridge.flowing

    override fun createLegacyBlock(state: FluidState): BlockState {
        // A fluid state becomes air in the world when the bridge has no liquid block.
        if (!bridge.hasLiquidBlock()) return Blocks.AIR.defaultBlockState()
        // The block's LEVEL comes from getLegacyLevel: 0 for a source, otherwise 8 minus the
        // amount, plus 8 when falling. A flowing amount of 6 therefore gives 2.
        return bridge.liquidBlock.defaultBlockState()
            .setValue(LiquidBlock.LEVEL, FlowingFluid.getLegacyLevel(state))
    }

    class Source(bridge: ClientFluidBridge) : ClientModuloFluid(bridge) {
        override fun isSource(state: FluidState): Boolean = true

        override fun getAmount(state: FluidState): Int = 8
    }

    class SingleForm(bridge: ClientFluidBridge) : ClientModuloFluid(bridge) {
        override fun isSource(state: FluidState): Boolean = true

        override fun getAmount(state: FluidState): Int = 8

        /**
         * The base definition adds FALLING, and LEVEL is added on top of it.
         */
        override fun createFluidStateDefinition(builder: StateDefinition.Builder<Fluid, FluidState>) {
            super.createFluidStateDefinition(builder)
            builder.add(FlowingFluid.LEVEL)
        }
    }

    class Flowing(bridge: ClientFluidBridge) : ClientModuloFluid(bridge) {
        override fun createFluidStateDefinition(builder: StateDefinition.Builder<Fluid, FluidState>) {
            super.createFluidStateDefinition(builder)
            builder.add(FlowingFluid.LEVEL)
        }

        override fun isSource(state: FluidState): Boolean = false

        override fun getAmount(state: FluidState): Int = state.getValue(FlowingFluid.LEVEL)
    }
}
