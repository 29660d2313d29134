package dev.marrow.modulo.fabric.internal.content

import dev.marrow.modulo.content.spec.FluidSpec

import net.minecraft.world.level.block.LiquidBlock

/**
 * Per-spec state connecting one [FluidSpec] to the client fluids and
 * liquid block created for it.
 */
class ClientFluidBridge(
    val spec: FluidSpec,
) {
    lateinit var source: ClientModuloFluid
    /**
     * Stays null until a flowing fluid is assigned.
     */
    var flowing: ClientModuloFluid.Flowing? = null
    lateinit var liquidBlock: LiquidBlock

    /**
     * Lets callers check before reading, since reading an unset lateinit property throws.
     */
    fun hasSource(): Boolean = ::source.isInitialized

    fun hasLiquidBlock(): Boolean = ::liquidBlock.isInitialized
}
