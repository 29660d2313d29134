/*
 * Each variant of this sealed interface wraps either one spec object or a few plain values, so
 * code can match a payload exhaustively with a `when`. Only EntityShape checks its values, and it
 * does so on construction.
 */
package dev.marrow.modulo.content

import dev.marrow.modulo.common.content.ContentKey
import dev.marrow.modulo.content.spec.BlockSpec
import dev.marrow.modulo.content.spec.DataComponentSpec
import dev.marrow.modulo.content.spec.EntitySpec
import dev.marrow.modulo.content.spec.FluidSpec
import dev.marrow.modulo.content.spec.ItemSpec
import dev.marrow.modulo.content.spec.MenuSpec
import dev.marrow.modulo.content.spec.ParticleSpec
import dev.marrow.modulo.content.spec.SoundEventSpec
import dev.marrow.modulo.content.spec.StateSchema
import dev.marrow.modulo.content.spec.StatusEffectSpec

/**
 * The registry-specific data a content delta carries.
 */
sealed interface DeltaPayload {
    /**
     * As a data object, Identity has no fields and exists as a single shared instance.
     */
    data object Identity : DeltaPayload

    data class Native(val targetRegistry: ContentKey) : DeltaPayload

    data class Item(val spec: ItemSpec) : DeltaPayload

    data class Block(val spec: BlockSpec) : DeltaPayload

    data class BlockEntity(val blockKey: ContentKey, val ticking: Boolean) : DeltaPayload

    /**
     * The flowing flag rides beside the spec here, while FluidHalf carries the flag alone.
     */
    data class Fluid(val spec: FluidSpec, val flowing: Boolean) : DeltaPayload

    data class Entity(val spec: EntitySpec) : DeltaPayload

    data class Menu(val spec: MenuSpec) : DeltaPayload

    data class Sound(val spec: SoundEventSpec) : DeltaPayload

    data class Particle(val spec: ParticleSpec) : DeltaPayload

    data class StatusEffect(val spec: StatusEffectSpec) : DeltaPayload

    data class DataComponent(val spec: DataComponentSpec) : DeltaPayload

    data class BlockSchema(val states: StateSchema) : DeltaPayload

    data class EntityShape(
        val width: Float,
        val height: Float,
        val clientTrackingRange: Int,
    ) : DeltaPayload {
        /**
         * A failed require throws IllegalArgumentException, and copy() runs this init too. The
         * ranges are inclusive, so a width of 16.0f passes and 16.5f throws, and a tracking range
         * of 0 fails.
         */
        init {
            require(width in 0.0f..16.0f) { "entity width must be in [0..16]" }
            require(height in 0.0f..16.0f) { "entity height must be in [0..16]" }
            require(clientTrackingRange in 1..255) { "clientTrackingRange must be in 1..255" }
        }
    }

    data class FluidHalf(val flowing: Boolean) : DeltaPayload
}
