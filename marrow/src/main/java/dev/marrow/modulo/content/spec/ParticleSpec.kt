/*
 * Holds one particle type's settings with defaults, and its init block rejects a lifetime, gravity
 * or scale outside its closed range.
 */
package dev.marrow.modulo.content.spec

import dev.marrow.modulo.common.content.ContentKey

/** One particle type definition. */
public data class ParticleSpec(
    val key: ContentKey,
    val overrideLimiter: Boolean = false,
    val lifetimeTicks: Int = 20,
    val gravity: Float = 0f,
    val scale: Float = 1f,
    val animated: Boolean = false,
    val unknownFields: UnknownSpecFields = UnknownSpecFields.EMPTY,
) {
    init {
        require(lifetimeTicks in 1..1_200) { "lifetimeTicks must be in 1..1200" }
        // Float ranges are inclusive, so -4 and 4 both pass, while NaN fails every check.
        require(gravity in -4f..4f) { "gravity must be in -4..4" }
        require(scale in 0.01f..8f) { "scale must be in 0.01..8" }
    }
}
