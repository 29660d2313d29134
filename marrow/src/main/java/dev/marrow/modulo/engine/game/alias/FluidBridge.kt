package dev.marrow.modulo.engine.game.alias

import dev.marrow.modulo.content.spec.FluidSpec

import net.minecraft.world.item.Item
import net.minecraft.world.item.Items
import net.minecraft.world.level.block.LiquidBlock

/**
 * The handles one fluid's behaviors reach through: the resident [FluidSpec] and the instances the
 * wiring fills in.
 */
class FluidBridge(val spec: FluidSpec) {
    /** This fluid's source instance. */
    lateinit var source: ModuloFluid

    /** This fluid's flowing instance, if any. */
    var flowing: ModuloFluid.Flowing? = null

    /** The block this fluid places in the world. */
    lateinit var liquidBlock: LiquidBlock

    /** This fluid's bucket item; AIR until set. */
    var bucket: Item = Items.AIR

    /**
     * Lets callers test before reading source, whose getter throws while it is unset.
     */
    fun hasSource(): Boolean = ::source.isInitialized

    /**
     * The same guard for liquidBlock.
     */
    fun hasLiquidBlock(): Boolean = ::liquidBlock.isInitialized
}
