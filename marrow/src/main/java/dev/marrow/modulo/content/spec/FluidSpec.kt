/*
 * Holds a fluid's registry data with defaults, and checks its ranges in init, which throws
 * IllegalArgumentException on any violation.
 */
package dev.marrow.modulo.content.spec

import dev.marrow.modulo.common.content.ContentKey

/**
 * Registry-authored data for a fluid.
 */
data class FluidSpec(
    val key: ContentKey,
    val physicsTag: ContentKey? = null,
    val translucent: Boolean = true,
    val tintArgb: Long = 0xFFFF_FFFFL,
    val viscosity: Int = 1000,
    val luminance: Int = 0,
    val canConvertToSource: Boolean = false,
    val stillTexture: ContentKey? = null,
    val flowingTexture: ContentKey? = null,
    val unknownFields: UnknownSpecFields = UnknownSpecFields.EMPTY
)
{
    init
    {
        // tintArgb is a Long so it can hold the full unsigned 32-bit range, e.g. 0xFFFFFFFF =
        // 4294967295 is accepted, while any negative value is rejected.
        require(tintArgb in 0..0xFFFF_FFFFL) {
            "tintArgb must be a 32-bit ARGB value"
        }

        require(viscosity > 0) {
            "viscosity must be positive"
        }

        // Both ends are inclusive, so 0 and 15 pass and 16 fails.
        require(luminance in 0..15) {
            "luminance must be in 0..15"
        }
    }
}
