/*
 * Builds the client-side vanilla objects for each kind of content spec: blocks and liquid blocks,
 * fluid halves and their rendering model, items, block entity types, entity types, menus, sounds,
 * particles and status effects. Block and item properties come from ClientSpecTranslation, and
 * spec keys become identifiers through identifierOf. Fluids share state through a
 * ClientFluidBridge. fluidHalf stores the source or flowing half on it. liquidBlock reads
 * bridge.source and writes the new block back, so a source half must be made before liquidBlock is
 * called. No method here registers what it builds.
 */
package dev.marrow.modulo.fabric.internal.content

import dev.marrow.modulo.client.ClientEntity
import dev.marrow.modulo.client.ClientItem
import dev.marrow.modulo.client.ClientParticle
import dev.marrow.modulo.client.ClientParticleProviderFactory
import dev.marrow.modulo.common.content.ContentKey
import dev.marrow.modulo.content.spec.BlockSpec
import dev.marrow.modulo.content.spec.EntitySpec
import dev.marrow.modulo.content.spec.FluidSpec
import dev.marrow.modulo.content.spec.ItemSpec
import dev.marrow.modulo.content.spec.MenuSpec
import dev.marrow.modulo.content.spec.ParticleSpec
import dev.marrow.modulo.content.spec.SoundEventSpec
import dev.marrow.modulo.content.spec.StatusEffectSpec

import net.minecraft.SharedConstants
import net.minecraft.client.particle.ParticleProvider
import net.minecraft.client.renderer.block.FluidModel
import net.minecraft.client.renderer.entity.EntityRendererProvider
import net.minecraft.client.resources.model.sprite.Material
import net.minecraft.core.Holder
import net.minecraft.core.particles.SimpleParticleType
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.core.registries.Registries
import net.minecraft.resources.Identifier
import net.minecraft.resources.ResourceKey
import net.minecraft.sounds.SoundEvent
import net.minecraft.world.effect.MobEffect
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.Mob
import net.minecraft.world.entity.ai.attributes.Attribute
import net.minecraft.world.entity.ai.attributes.Attributes
import net.minecraft.world.flag.FeatureFlags
import net.minecraft.world.inventory.MenuType
import net.minecraft.world.item.Item
import net.minecraft.world.level.block.Block
import net.minecraft.world.level.block.LiquidBlock
import net.minecraft.world.level.block.entity.BlockEntityType
import net.minecraft.world.level.material.FlowingFluid

internal object ClientSpecConstruction {
  /**
   * The block class depends on whether the spec has a block entity. Both kinds get the same
   * translated properties and are created inside ClientModuloBlock.constructing with the spec's
   * states.
   */
  fun block(spec: BlockSpec): Block {
    val key = ResourceKey.create(Registries.BLOCK, identifierOf(spec.key))
    return ClientModuloBlock.constructing(spec.states) {
      if (spec.blockEntity != null) {
        ClientModuloEntityBlock(ClientSpecTranslation.blockProperties(spec, key), spec)
      } else {
        ClientModuloBlock(ClientSpecTranslation.blockProperties(spec, key), spec)
      }
    }
  }

  fun liquidBlock(spec: BlockSpec, bridge: ClientFluidBridge): Block {
    val key = ResourceKey.create(Registries.BLOCK, identifierOf(spec.key))
    return ClientModuloBlock.constructing(spec.states) {
      // bridge.source must already hold a FlowingFluid, or the cast fails. The finished block is
      // stored back on the bridge for the fluid halves to reach.
      LiquidBlock(
        bridge.source as FlowingFluid,
        ClientSpecTranslation.liquidBlockProperties(spec, key),
      ).also { bridge.liquidBlock = it }
    }
  }

  /**
   * Creates one fluid half and stores it on the bridge. A flowing half goes into bridge.flowing,
   * and any other half goes into bridge.source. flowing is checked first, so flowing=true with
   * singleForm=true still yields a Flowing half.
   */
  fun fluidHalf(
    bridge: ClientFluidBridge,
    flowing: Boolean,
    singleForm: Boolean = false,
  ): ClientModuloFluid =
    if (flowing) {
      ClientModuloFluid.Flowing(bridge).also { bridge.flowing = it }
    } else if (singleForm) {
      ClientModuloFluid.SingleForm(bridge).also { bridge.source = it }
    } else {
      ClientModuloFluid.Source(bridge).also { bridge.source = it }
    }

  fun fluidRendering(spec: FluidSpec): FluidModel.Unbaked {
    // A spec without a still texture falls back to vanilla's block/water_still, and one without a
    // flowing texture falls back to block/water_flow.
    val still =
      spec.stillTexture?.let {
        Identifier.fromNamespaceAndPath(it.namespace, it.path)
          ?: Identifier.withDefaultNamespace("block/water_still")
      } ?: Identifier.withDefaultNamespace("block/water_still")

    val flowing =
      spec.flowingTexture?.let {
        Identifier.fromNamespaceAndPath(it.namespace, it.path)
          ?: Identifier.withDefaultNamespace("block/water_flow")
      } ?: Identifier.withDefaultNamespace("block/water_flow")

    val forceTranslucent = spec.translucent
    // The tint is converted once, and the tint lambda returns that same value on every call.
    val tint = spec.tintArgb.toInt()
    // The overlay is always vanilla's water overlay, and all three materials share the spec's
    // translucent flag.
    return FluidModel.Unbaked(
      Material(still, forceTranslucent),
      Material(flowing, forceTranslucent),
      Material(Identifier.withDefaultNamespace("block/water_overlay"), forceTranslucent),
      { tint },
    )
  }

  fun item(spec: ItemSpec): ClientItem {
    val key = ResourceKey.create(Registries.ITEM, identifierOf(spec.key))
    val properties = ClientSpecTranslation.itemProperties(spec, key)
    // The same properties object both builds the Item and is kept on ClientItem.
    return ClientItem(Item(properties), properties)
  }

  fun blockEntity(owner: Block): ConstructedClientBlockEntity {
    // lateinit lets the factory lambda pass the type it is being handed to. The lambda runs only
    // when a block entity is created, which happens after the assignment. The type accepts only
    // owner, and the second field of the result is left null.
    lateinit var constructed: BlockEntityType<*>
    constructed = BlockEntityType({ pos, state ->
      ClientModuloBlockEntity(
        constructed,
        pos,
        state,
      )
    }, java.util.Set.of(owner))
    return ConstructedClientBlockEntity(constructed, null)
  }

  // Builds (does not register) the client entity type, its attribute map
  // and its renderer factory.
  fun entity(spec: EntitySpec): ClientEntity {
    val category = ClientVanillaNames.mobCategory(spec.category)
    val key = ResourceKey.create(Registries.ENTITY_TYPE, identifierOf(spec.key))
    val builder =
      EntityType.Builder.of({ type, level -> ClientModuloEntity(type, level) }, category)
        .sized(spec.width, spec.height)
        .clientTrackingRange(spec.clientTrackingRange)
    // Fire immunity and no-save are applied only when the spec asks for them.
    if (spec.fireImmune) builder.fireImmune()
    if (!spec.persists) builder.noSave()
    // The entity type is built with vanilla's data fixer schema check turned off.
    val entity: EntityType<*> = disabledDataFixerValidation { builder.build(key) }

    // Attributes start from the vanilla mob defaults plus the spec's health and speed. Each
    // baseAttributes entry is resolved by its vanilla name and added after these.
    val attributes =
      Mob.createMobAttributes()
        .add(Attributes.MAX_HEALTH, spec.maxHealth.toDouble())
        .add(Attributes.MOVEMENT_SPEED, spec.movementSpeed.toDouble())
    for ((name, value) in spec.baseAttributes) {
      attributes.add(resolveAttribute(name), value.toDouble())
    }
    val builtAttributes = attributes.build()

    // The renderer gets half the spec width, so a width of 0.6 passes 0.3.
    val renderer = EntityRendererProvider { ctx -> ClientModuloEntityRenderer(ctx, spec.width / 2f) }

    return ClientEntity(entity, builtAttributes, renderer)
  }

  /**
   * CHECK_DATA_FIXER_SCHEMA is a global flag. It is switched off only while block runs, and the
   * finally restores the previous value even if block throws.
   */
  fun <T> disabledDataFixerValidation(block: () -> T): T {
    val previous = SharedConstants.CHECK_DATA_FIXER_SCHEMA
    SharedConstants.CHECK_DATA_FIXER_SCHEMA = false
    return try {
      block()
    } finally {
      SharedConstants.CHECK_DATA_FIXER_SCHEMA = previous
    }
  }

  /**
   * Names resolve only in the minecraft namespace, so "armor" becomes minecraft:armor. An unknown
   * name throws RegistryRestoreException instead of returning null.
   */
  fun resolveAttribute(registryPath: String): Holder<Attribute> {
    val identifier = Identifier.fromNamespaceAndPath("minecraft", registryPath)
    val attribute = BuiltInRegistries.ATTRIBUTE.getValue(identifier)
      ?: throw RegistryRestoreException("Vanilla attribute $identifier is absent")
    return BuiltInRegistries.ATTRIBUTE.wrapAsHolder(attribute)
  }

  // ClientModuloMenu needs its own MenuType, so the factory reads it from a
  // local that is set once the type has been created.
  fun menu(spec: MenuSpec): MenuType<*> {
    lateinit var menuType: MenuType<ClientModuloMenu>
    menuType =
      MenuType(
        { containerId, _ -> ClientModuloMenu(menuType, containerId, spec) },
        FeatureFlags.DEFAULT_FLAGS,
      )
    return menuType
  }

  fun sound(spec: SoundEventSpec): SoundEvent {
    val identifier = identifierOf(spec.key)
    // A spec with fixedRange gets a fixed-range event with that range; a spec without one gets a
    // variable-range event.
    return spec.fixedRange?.let { SoundEvent.createFixedRangeEvent(identifier, it) }
      ?: SoundEvent.createVariableRangeEvent(identifier)
  }

  /**
   * Each particle takes one sprite chosen with its own random. The whole sprite set is passed on
   * only when the spec is animated, and null otherwise.
   */
  fun particle(spec: ParticleSpec): ClientParticle =
    ClientParticle(
      ClientParticleType(spec.overrideLimiter),
      ClientParticleProviderFactory { sprites ->
        ParticleProvider<SimpleParticleType> { _, level, x, y, z, dx, dy, dz, random ->
          val sprite = sprites.get(random)
          ClientModuloParticle(
            level,
            x,
            y,
            z,
            dx,
            dy,
            dz,
            sprite,
            spec,
            if (spec.animated) sprites else null,
          )
        }
      },
    )

  /**
   * The category is mapped through ClientVanillaNames, while the RGB colour passes through
   * unchanged.
   */
  fun statusEffect(spec: StatusEffectSpec): MobEffect =
    ClientMobEffect(ClientVanillaNames.effectCategory(spec.category), spec.colorRgb)

  /**
   * The key's namespace and path map one to one onto the identifier.
   */
  fun identifierOf(key: ContentKey): Identifier = Identifier.fromNamespaceAndPath(key.namespace, key.path)
}
