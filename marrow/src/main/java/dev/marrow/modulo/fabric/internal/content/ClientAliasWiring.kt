/*
 * Registers one client renderer per alias entity type and one fluid render model per alias fluid,
 * each as a Wiring that can install, undo and prove itself undone. Installing goes through the
 * public Fabric registries. Undoing and proving reach the static maps behind those registries
 * reflectively through ImplStatics and check them by the same key object that was registered.
 */
package dev.marrow.modulo.fabric.internal.content

import dev.marrow.modulo.content.spec.FluidSpec
import dev.marrow.modulo.engine.DurableSpec
import dev.marrow.modulo.engine.Wiring
import dev.marrow.modulo.engine.game.AliasPlatformWiring
import dev.marrow.modulo.engine.game.alias.ModuloFluid
import net.fabricmc.fabric.api.client.render.fluid.v1.FluidRenderingRegistry
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry
import net.minecraft.client.renderer.block.FluidModel
import net.minecraft.client.renderer.entity.EntityRenderer
import net.minecraft.client.resources.model.sprite.Material
import net.minecraft.resources.Identifier
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.EntityType
import net.minecraft.world.level.material.Fluid

/**
 * Fabric client half of the alias platform wiring: entity renderers and fluid render
 * models. Block entities keep the interface's default wiring.
 */
internal object ClientAliasWiring : AliasPlatformWiring {
  override fun entity(type: EntityType<*>, spec: DurableSpec.Entity): List<Wiring> = listOf(
    object : Wiring {
      override val describe: String = "Alias entity renderer for ${spec.key}"
      override fun install() {
        @Suppress("UNCHECKED_CAST")
        EntityRendererRegistry.register(type as EntityType<Entity>) { context ->
          @Suppress("UNCHECKED_CAST")
          ClientModuloEntityRenderer(context, spec.spec.width / 2.0f) as EntityRenderer<Entity, *>
        }
      }

      override fun undo() {
        // The vanilla provider table is keyed by entity type, so this drops the renderer factory
        // that install added.
        entityRenderers().remove(type)
      }

      // Reports true only after undo has run or the type was never registered.
      override fun proveUndone(): Boolean = entityRenderers().containsKey(type) == false
    },
  )

  override fun fluid(fluid: ModuloFluid, spec: DurableSpec.Fluid): List<Wiring> = listOf(
    object : Wiring {
      override val describe: String = "Alias fluid render model for ${spec.key}"
      override fun install() {
        FluidRenderingRegistry.register(fluid as Fluid, renderModel(spec.spec))
      }

      // Registration keys both tables by the fluid instance; undone only once neither
      // table still holds it.
      override fun undo() {
        fluidRendering("MODELS").remove(fluid)
        fluidRendering("HANDLERS").remove(fluid)
      }

      override fun proveUndone(): Boolean =
        fluidRendering("MODELS").containsKey(fluid) == false &&
          fluidRendering("HANDLERS").containsKey(fluid) == false
    },
  )

  private fun renderModel(spec: FluidSpec): FluidModel.Unbaked {
    // When the spec names no texture, the vanilla water still and flow sprites are used instead.
    val still =
      spec.stillTexture?.let { Identifier.fromNamespaceAndPath(it.namespace, it.path) }
        ?: Identifier.withDefaultNamespace("block/water_still")
    val flowing =
      spec.flowingTexture?.let { Identifier.fromNamespaceAndPath(it.namespace, it.path) }
        ?: Identifier.withDefaultNamespace("block/water_flow")
    val translucent = spec.translucent
    val tint = spec.tintArgb.toInt()
    return FluidModel.Unbaked(
      Material(still, translucent),
      Material(flowing, translucent),
      Material(
        Identifier.withDefaultNamespace("block/water_overlay"),
        translucent,
      ),
    ) {
      // Every call returns the colour that was computed once when the model was built.
      tint
    }
  }

  private fun entityRenderers(): MutableMap<Any, Any> =
    ImplStatics.staticMap(ImplStatics.type("net.minecraft.client.renderer.entity.EntityRenderers"), "PROVIDERS")

  /**
   * The name picks which static map of the Fabric implementation class is returned, here MODELS or
   * HANDLERS.
   */
  private fun fluidRendering(name: String): MutableMap<Any, Any> =
    ImplStatics.staticMap(ImplStatics.type("net.fabricmc.fabric.impl.client.rendering.fluid.FluidRenderingRegistryImpl"), name)
}
