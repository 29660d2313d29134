package dev.marrow.modulo.engine.game

import dev.marrow.modulo.engine.DurableSpec
import dev.marrow.modulo.engine.Wiring
import dev.marrow.modulo.engine.game.alias.ModuloFluid
import net.minecraft.world.entity.EntityType
import net.minecraft.world.level.block.entity.BlockEntityType

/**
 * Loader-supplied wiring for ALIAS entities, fluids and block-entities.
 *
 * Every method defaults to an empty list, meaning no extra wiring.
 */
interface AliasPlatformWiring {
    /** Wiring for an alias entity type. */
    fun entity(type: EntityType<*>, spec: DurableSpec.Entity): List<Wiring> = emptyList()

    /** Wiring for an alias fluid. */
    fun fluid(fluid: ModuloFluid, spec: DurableSpec.Fluid): List<Wiring> = emptyList()

    /** Wiring for an alias block-entity type. */
    fun blockEntity(type: BlockEntityType<*>): List<Wiring> = emptyList()

    /** No wiring at all. */
    object None : AliasPlatformWiring
}
