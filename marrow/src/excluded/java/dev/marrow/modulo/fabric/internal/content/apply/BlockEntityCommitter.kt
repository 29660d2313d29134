package dev.marrow.modulo.fabric.internal.content.apply

import dev.marrow.modulo.client.ClientBlockEntitySpec
import dev.marrow.modulo.content.ContentRegistryKind
import dev.marrow.modulo.content.DeltaPayload
import dev.marrow.modulo.content.RegistryDeltaEntry
import dev.marrow.modulo.fabric.internal.content.ClientModuloBlockEntity
import dev.marrow.modulo.fabric.internal.content.ClientModuloEntityBlock
import dev.marrow.modulo.fabric.internal.content.ClientRegistrySurgeon
import dev.marrow.modulo.fabric.internal.content.ClientSpecConstruction
import dev.marrow.modulo.fabric.internal.content.CollectedContentFactories
import dev.marrow.modulo.fabric.internal.content.ConstructedClientBlockEntity
import dev.marrow.modulo.fabric.internal.content.RegistryRestoreException

import net.fabricmc.fabric.api.client.rendering.v1.BlockEntityRendererRegistry
import net.minecraft.core.BlockPos
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.core.registries.Registries
import net.minecraft.resources.ResourceKey
import net.minecraft.world.level.block.Block
import net.minecraft.world.level.block.entity.BlockEntity
import net.minecraft.world.level.block.entity.BlockEntityType
import net.minecraft.world.level.block.state.BlockState

/** Commits a block-entity-type entry: builds and registers the type, binds it into the block
 * it serves, and registers its client renderer. */
internal object BlockEntityCommitter {

  /** Builds and registers the type under the surgeon, wires the block's entity factory, and
   * registers the renderer together with its undo. */
  fun commit(
    entry: RegistryDeltaEntry,
    factories: CollectedContentFactories,
    state: CommitState,
  ) {
    // The unchecked cast assumes the caller dispatched only block-entity entries here; any other
    // payload throws ClassCastException.
    val payload = entry.payload as DeltaPayload.BlockEntity
    // The referenced block must already have been committed from this delta.
    val block: Block = state.blocks[payload.blockKey]
      ?: throw RegistryRestoreException(
        "Block entity ${entry.key} references block ${payload.blockKey} outside this delta",
      )
    // Construction and registration both happen while the registry is held mutable.
    val (built, result) = ClientRegistrySurgeon.withMutable(BuiltInRegistries.BLOCK_ENTITY_TYPE) {
      // A null result means no client factory was collected for this entry, which selects the
      // default construction below.
      val active = buildActive(factories, ContentRegistryKind.BLOCK_ENTITY, "block entity", entry, state)
      val constructed = if (active == null) {
        // No client factory: fall back to the default construction for this block.
        ClientSpecConstruction.blockEntity(block)
      } else {
        val factorySpec = active.value as? ClientBlockEntitySpec
          ?: throw RegistryRestoreException(
            "The client factory for block entity ${entry.key} " +
              "returned ${active.value.javaClass.name}; this lane expects ${ClientBlockEntitySpec::class.java.name}",
          )
        // The supplier refers back to the type it belongs to, so the type is assigned late.
        lateinit var type: BlockEntityType<*>
        // The supplier reads type only when a block entity is created, after this assignment. An
        // earlier call would throw UninitializedPropertyAccessException.
        type = BlockEntityType(
          BlockEntityType.BlockEntitySupplier { pos, blockState ->
            factorySpec.constructor(type, pos, blockState)
          },
          factorySpec.blocks,
        )
        // The hook sees the type before it is registered, so it cannot rely on the type's registry
        // id.
        factorySpec.onConstructed?.invoke(type)
        ConstructedClientBlockEntity(type, factorySpec.renderer)
      }
      ClientRegistrySurgeon.registerAndBind(
        BuiltInRegistries.BLOCK_ENTITY_TYPE,
        ResourceKey.create(Registries.BLOCK_ENTITY_TYPE, entry.identifier()),
        constructed.type,
      )
      // Returned as a pair so that active reaches adoptWiring as built and the constructed type
      // and renderer come back as result.
      active to constructed
    }
    val type = result.type
    // Point the block's entity factory at the registered type.
    (block as? ClientModuloEntityBlock)?.setEntityFactory { pos: BlockPos, blockState: BlockState ->
      if (built == null) {
        ClientModuloBlockEntity(type, pos, blockState)
      } else {
        type.create(pos, blockState) ?: ClientModuloBlockEntity(type, pos, blockState)
      }
    }
    // This runs after registerAndBind has left the surgeon's mutable scope, so getId reports the
    // id the registry now holds for this type.
    assertRawId(BuiltInRegistries.BLOCK_ENTITY_TYPE.getId(type), entry)
    state.blockEntityTypes[entry.key] = type

    // The undo is recorded before registering, so a failing register still leaves a removal step.
    // Removing an absent key is a no-op.
    result.renderer?.let { renderer ->
      state.recordUndo(
        "Block-entity renderer for ${entry.key}",
        { !rendererProviders().containsKey(type) },
      ) { rendererProviders().remove(type) }
      // register is generic over the entity class, but type is BlockEntityType<*>, so it is cast
      // to the widest entity type.
      @Suppress("UNCHECKED_CAST")
      BlockEntityRendererRegistry.register(type as BlockEntityType<BlockEntity>, renderer)
    }
    adoptWiring(state, built)
  }

  /** The loader's internal renderer provider map, used to undo a renderer registration. */
  private fun rendererProviders(): MutableMap<Any, Any> =
    ImplStatics.staticMap(
      ImplStatics.type("net.fabricmc.fabric.impl.client.rendering.BlockEntityRendererRegistryImpl"),
      "MAP",
    )
}
