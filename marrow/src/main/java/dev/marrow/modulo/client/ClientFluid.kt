package dev.marrow.modulo.client

import dev.marrow.modulo.common.content.ContentKey
import net.minecraft.client.renderer.block.FluidModel
import net.minecraft.world.level.material.Fluid

/**
 * A fluid bundled with its optional client-only presentation.
 *
 * [physicsTag] names the fluid tag for the fluid. [rendering] is the
 * fluid-model binding.
 */
class ClientFluid(
    val fluid: Fluid,
    val physicsTag: ContentKey? = null,
    val rendering: FluidModel.Unbaked? = null,
)
