package dev.marrow.modulo.content.spec

/**
 * Flow physics of a modulo fluid, derived from [FluidSpec.viscosity] alone, so changing the
 * viscosity changes all three together. The scale follows the vanilla pair: viscosity 1000 (the
 * default) flows like water (slope distance 4, drop-off 1, tick delay 5) and 6000 flows like lava
 * in the overworld (2, 2, 30); values between interpolate, values outside are clamped.
 */
object FluidPhysicsTuning {
    private const val WATER = 1000
    private const val LAVA = 6000

    /** 4 at water viscosity or thinner, falling to 2 at lava viscosity and beyond. */
    fun slopeFindDistance(viscosity: Int): Int =
        4 - 2 * (viscosity.coerceIn(WATER, LAVA) - WATER) / (LAVA - WATER)

    /** 1 below lava viscosity, 2 from there on. */
    fun dropOff(viscosity: Int): Int = if (viscosity >= LAVA) 2 else 1

    /** Ticks between flow updates: 5 per 1000 viscosity, at least 1 and at most 60. */
    fun tickDelay(viscosity: Int): Int = (viscosity.toLong() * 5 / WATER).coerceIn(1, 60).toInt()
}
