/*
 * Builds an Alias for each durable content spec, holding the live game object along with its
 * intrusive holder, states, tags, post-state hooks and platform wiring. alias dispatches on the
 * spec kind, then checks that the spec belongs to the requested registry. Fluid and entity bridges
 * persist per content key across calls, so a fluid's source, flowing form, liquid block and bucket
 * all share one bridge. Blocks resolve fluids, block entities resolve blocks, and items resolve
 * blocks and fluids through Installed, so those entries must be installed earlier. markSingleForm
 * only affects fluid aliases created after it runs.
 */
package dev.marrow.modulo.engine.game

import dev.marrow.modulo.common.content.ContentKey
import dev.marrow.modulo.content.spec.StateSchema
import dev.marrow.modulo.engine.Alias
import dev.marrow.modulo.engine.AliasConstruction
import dev.marrow.modulo.engine.ContentRefusal
import dev.marrow.modulo.engine.DurableSpec
import dev.marrow.modulo.engine.Installed
import dev.marrow.modulo.engine.RegistrySurgeon
import dev.marrow.modulo.engine.game.alias.DataFixerSchemaValidation
import dev.marrow.modulo.engine.game.alias.DefaultAttributesInstaller
import dev.marrow.modulo.engine.game.alias.EntityBridge
import dev.marrow.modulo.engine.game.alias.FluidBridge
import dev.marrow.modulo.engine.game.alias.ModuloBlock
import dev.marrow.modulo.engine.game.alias.ModuloEntity
import dev.marrow.modulo.engine.game.alias.ModuloEntityBlock
import dev.marrow.modulo.engine.game.alias.ModuloFluid
import dev.marrow.modulo.engine.game.alias.TombstoneCaptureBlockEntity

import net.minecraft.core.component.DataComponentType
import net.minecraft.core.registries.Registries
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.Mob
import net.minecraft.world.entity.ai.attributes.Attributes
import net.minecraft.world.item.BlockItem
import net.minecraft.world.item.BucketItem
import net.minecraft.world.item.Item
import net.minecraft.world.level.block.Block
import net.minecraft.world.level.block.LiquidBlock
import net.minecraft.world.level.block.entity.BlockEntityType
import net.minecraft.world.level.material.FlowingFluid

import com.mojang.serialization.Codec
import com.mojang.serialization.Dynamic

/**
 * Item component bindings returned after each item registers are appended to deferredBindings for
 * callers to process later.
 */
internal class GameAliases(
    private val platform: AliasPlatformWiring = AliasPlatformWiring.None,
    public val deferredBindings: MutableList<ItemComponentBinding.Deferred> = mutableListOf(),
) : AliasConstruction {

    /**
     * One bridge per fluid content key, shared by that fluid's source, flowing, liquid block and
     * bucket aliases.
     */
    private val fluidBridges = mutableMapOf<ContentKey, FluidBridge>()

    /**
     * Reused when the same entity key is aliased again, so every type built for that key shares
     * one bridge.
     */
    private val entityBridges = mutableMapOf<ContentKey, EntityBridge>()

    /**
     * Filled by markSingleForm and consulted only when a non-flowing fluid is built.
     */
    private val singleForm = mutableSetOf<ContentKey>()

    override fun alias(
        registryId: String,
        durable: DurableSpec,
        installed: Installed,
        surgeon: RegistrySurgeon,
    ): Alias {
        // The alias is built before the registry check, so bridge updates and tombstone mode still
        // happen when the check then throws.
        val alias = when (durable) {
            is DurableSpec.Fluid -> fluid(durable)
            is DurableSpec.Block -> block(durable, installed)
            is DurableSpec.BlockEntity -> blockEntity(durable, installed)
            is DurableSpec.Item -> item(durable, installed)
            is DurableSpec.Entity -> entity(durable)
            is DurableSpec.DataComponent -> dataComponent()
        }
        // For example, an Item spec requested with registryId "minecraft:block" is refused here.
        if (registryId != registryOf(durable)) {
            throw ContentRefusal.invalid(
                "alias",
                "${durable.key} durable spec is for ${registryOf(durable)}, not $registryId",
            )
        }

        return alias
    }

    private fun registryOf(durable: DurableSpec): String = when (durable) {
        is DurableSpec.Fluid -> "minecraft:fluid"
        is DurableSpec.Block -> "minecraft:block"
        is DurableSpec.BlockEntity -> "minecraft:block_entity_type"
        is DurableSpec.Item -> "minecraft:item"
        is DurableSpec.Entity -> "minecraft:entity_type"
        is DurableSpec.DataComponent -> "minecraft:data_component_type"
    }

    // ── Fluids ───────────────────────────────────────────────────────

    private fun fluid(durable: DurableSpec.Fluid): Alias {
        val spec = durable.spec
        // A bridge created for this key is reused by later calls, and each branch below stores its
        // fluid in the bridge.
        val bridge = fluidBridges.getOrPut(spec.key) { FluidBridge(spec) }
        // Single form is chosen only for a non-flowing spec whose durable key equals its fluid
        // key, whose key was marked, and whose bridge reports no source yet.
        val singleForm = !durable.flowing && !bridge.hasSource() &&
            durable.key == spec.key && spec.key.isSingleForm()

        // Both SingleForm and Source fill the bridge's source slot, which block() later reads for
        // liquid blocks.
        val fluid = when {
            durable.flowing -> ModuloFluid.Flowing(bridge).also { bridge.flowing = it }
            singleForm -> ModuloFluid.SingleForm(bridge).also { bridge.source = it }
            else -> ModuloFluid.Source(bridge).also { bridge.source = it }
        }

        // The physics tag is added only when the spec defines one, otherwise tags stays empty.
        return Alias(
            value = fluid,
            intrusiveHolder = fluid.builtInRegistryHolder(),
            states = fluid.stateDefinition.possibleStates.toList(),
            tags = setOfNotNull(spec.physicsTag?.value),
            afterStates = {
                // Build the fluid state caches once the registry is frozen.
                fluid.stateDefinition.possibleStates.toList().forEach(FluidStateCaches::init)
            },
            wiring = platform.fluid(fluid, durable),
        )
    }

    /**
     * Must run before the matching fluid aliases are created, because fluid() reads this set at
     * construction time.
     */
    public fun markSingleForm(keys: Collection<ContentKey>) {
        singleForm.addAll(keys)
    }

    private fun ContentKey.isSingleForm(): Boolean = this in singleForm

    // ── Blocks ───────────────────────────────────────────────────────

    private fun block(durable: DurableSpec.Block, installed: Installed): Alias {
        val spec = durable.spec
        val key = GameSurgeon.key(Registries.BLOCK, spec.key)
        // The fluid key is used only with the VANILLA_LIQUID schema; any other schema builds an
        // ordinary block even if a fluid is named.
        val liquidKey = spec.liquidFluidKey.takeIf { spec.states == StateSchema.VANILLA_LIQUID }
        val block = ModuloBlock.constructing(spec.states) {
            if (liquidKey != null) {
                // The source built by this instance takes priority over the installed registry
                // entry, and anything other than a FlowingFluid is refused.
                val source = (fluidBridges[liquidKey]?.source ?: installed.find("minecraft:fluid", liquidKey))
                    as? FlowingFluid
                    ?: throw ContentRefusal.invalid(
                        "alias",
                        "liquid block ${spec.key} references fluid $liquidKey absent from the delta",
                    )
                // The liquid block is recorded on the bridge only when this instance created a
                // bridge for that fluid.
                LiquidBlock(source, SpecTranslation.liquidBlockProperties(spec, key)).also { bridge ->
                    fluidBridges[liquidKey]?.liquidBlock = bridge
                }
            } else if (spec.blockEntity != null) {
                // Specs that declare a block entity get ModuloEntityBlock, which blockEntity()
                // later hands a tombstone factory.
                ModuloEntityBlock(SpecTranslation.blockProperties(spec, key), spec)
            } else {
                ModuloBlock(SpecTranslation.blockProperties(spec, key), spec)
            }
        }
        (block as? ModuloBlock)?.enterTombstoneMode()
        // The afterStates hook initializes the cache of every block state.
        return Alias(
            value = block,
            intrusiveHolder = block.builtInRegistryHolder(),
            states = block.stateDefinition.possibleStates.toList(),
            afterStates = { block.stateDefinition.possibleStates.forEach { it.initCache() } },
        )
    }

    // ── Block entities ───────────────────────────────────────────────

    private fun blockEntity(durable: DurableSpec.BlockEntity, installed: Installed): Alias {
        // The owning block must already be installed, otherwise the block entity is refused.
        val owner = installed.find("minecraft:block", durable.blockKey) as? Block
            ?: throw ContentRefusal.invalid(
                "alias",
                "block entity ${durable.key} has no block ${durable.blockKey} in the delta",
            )
        // lateinit lets the factory lambda refer to the type being built, and the lambda runs only
        // after the assignment completes.
        lateinit var type: BlockEntityType<*>
        type = BlockEntityType(
            { pos, state -> TombstoneCaptureBlockEntity(type, pos, state) },
            setOf(owner),
        )
        (owner as? ModuloEntityBlock)?.also { eb ->
            eb.tombstoneFactory(type as BlockEntityType<TombstoneCaptureBlockEntity>)
        }
        // Unlike blocks and fluids, no states or tags are supplied here.
        return Alias(
            value = type,
            intrusiveHolder = type.builtInRegistryHolder(),
            wiring = platform.blockEntity(type),
        )
    }

    // ── Items ────────────────────────────────────────────────────────

    private fun item(durable: DurableSpec.Item, installed: Installed): Alias {
        val spec = durable.spec
        val key = GameSurgeon.key(Registries.ITEM, spec.key)
        val properties = SpecTranslation.itemProperties(spec, key)
        // A blockKey that resolves to nothing, or to a non-Block, is not an error and falls back
        // to the bucket or plain item case.
        val block = spec.blockKey?.let { installed.find("minecraft:block", it) as? Block }
        // A bucket fluid that cannot be found, or is not a FlowingFluid, is refused.
        val bucketFluid = spec.bucketFluidKey?.let {
            installed.find("minecraft:fluid", it) as? FlowingFluid
                ?: throw ContentRefusal.invalid(
                    "alias",
                    "bucket ${spec.key} references fluid $it absent from the delta",
                )
        }
        // A blockKey wins over a bucketFluidKey.
        val item = when {
            block != null -> BlockItem(block, properties)
            bucketFluid != null -> BucketItem(bucketFluid, properties)
            else -> Item(properties)
        }
        // The item is recorded as the fluid's bucket whatever class was chosen, so a spec with
        // both keys stores a BlockItem here.
        spec.bucketFluidKey?.let { fluidBridges[it]?.bucket = item }
        // After registration the item gets a component binding tagged "block" or "item", null
        // bindings are skipped, and a BlockItem adds itself to the block-to-item map.
        return Alias(
            value = item,
            intrusiveHolder = item.builtInRegistryHolder(),
            onRegistered = { handle ->
                val binding = ItemComponentBinding.bind(
                    GameSurgeon.reference<Item>(handle),
                    properties,
                    key,
                    if (block != null) "block" else "item",
                )
                binding?.let(deferredBindings::add)
                (item as? BlockItem)?.registerBlocks(Item.BY_BLOCK, item)
            },
        )
    }

    // ── Entities ─────────────────────────────────────────────────────

    private fun entity(durable: DurableSpec.Entity): Alias {
        val spec = durable.spec
        val bridge = entityBridges.getOrPut(spec.key) { EntityBridge(spec) }
        // The tombstone flag is set on every call, including when the bridge is reused.
        bridge.tombstone = true
        val key = GameSurgeon.key(Registries.ENTITY_TYPE, spec.key)
        // The factory passes the shared bridge into every entity created from this type.
        val builder: EntityType.Builder<ModuloEntity> = EntityType.Builder.of(
            { type, level -> ModuloEntity(type, level, bridge) },
            VanillaNames.mobCategory(spec.category),
        ).sized(spec.width, spec.height)
            .clientTrackingRange(spec.clientTrackingRange)
        if (spec.fireImmune) builder.fireImmune()
        if (!spec.persists) builder.noSave()
        // The type is built with data fixer schema validation turned off for the duration of the
        // build.
        val type: EntityType<ModuloEntity> = DataFixerSchemaValidation.disabled { builder.build(key) }
        // The standard mob attributes are overridden by the spec's health and speed, and extra
        // attributes are then added with their values widened to Double.
        val attributes = Mob.createMobAttributes()
            .add(Attributes.MAX_HEALTH, spec.maxHealth)
            .add(Attributes.MOVEMENT_SPEED, spec.movementSpeed)
        spec.baseAttributes.forEach { (id, value) ->
            attributes.add(SpecTranslation.attribute(id), value.toDouble())
        }
        // The default-attribute installer comes first in the wiring list, followed by the
        // platform's entity wiring.
        return Alias(
            value = type,
            intrusiveHolder = type.builtInRegistryHolder(),
            wiring = listOf(DefaultAttributesInstaller.wiring(type, attributes.build())) +
                platform.entity(type, durable),
        )
    }

    // ── Data components ──────────────────────────────────────────────

    private fun dataComponent(): Alias = Alias(
        // Schema-less component persisted through the passthrough codec.
        value = DataComponentType.builder<Dynamic<*>>().persistent(Codec.PASSTHROUGH).build(),
    )
}
