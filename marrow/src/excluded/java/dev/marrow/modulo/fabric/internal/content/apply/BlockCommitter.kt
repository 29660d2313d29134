package dev.marrow.modulo.fabric.internal.content.apply

import dev.marrow.modulo.client.ClientBlock
import dev.marrow.modulo.content.ContentRegistryKind
import dev.marrow.modulo.content.DeltaPayload
import dev.marrow.modulo.content.RegistryDeltaEntry
import dev.marrow.modulo.content.spec.BlockSpec
import dev.marrow.modulo.content.spec.StatePropertySpec
import dev.marrow.modulo.content.spec.StateSchema
import dev.marrow.modulo.fabric.internal.content.ClientRegistrySurgeon
import dev.marrow.modulo.fabric.internal.content.ClientSpecConstruction
import dev.marrow.modulo.fabric.internal.content.ClientStateValue
import dev.marrow.modulo.fabric.internal.content.CollectedContentFactories
import dev.marrow.modulo.fabric.internal.content.RegistryRestoreException

import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.core.registries.Registries
import net.minecraft.resources.ResourceKey
import net.minecraft.world.level.block.Block
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.level.block.state.properties.Property

/**
 * BLOCK commit. The factory's block — or, for a tombstone alias, the spec-built block — is
 * registered under [ClientRegistrySurgeon]'s mutability lift; the commit then verifies the raw id,
 * the state schema and the state count, seeds the state ids and registers any tint sources.
 */
object BlockCommitter {
    fun commit(
        entry: RegistryDeltaEntry,
        factories: CollectedContentFactories,
        state: CommitState,
    ): Block {
        val id = identifier(entry)
        val key = ResourceKey.create(Registries.BLOCK, id)

        // Construction and registration both run inside the registry's mutability lift.
        val (built, constructed) = ClientRegistrySurgeon.withMutable(BuiltInRegistries.BLOCK) {
            val built = buildActive(factories, ContentRegistryKind.BLOCK, "block", entry, state)
            val constructed = if (built != null) {
                (built.value as? ClientBlock)
                    ?: throw RegistryRestoreException(
                        "The client factory for block ${entry.key} returned ${built.value.javaClass.name}; this lane expects ${ClientBlock::class.java.name}",
                    )
            } else {
                // Tombstone alias: the block is built from its spec; liquid fluid keys resolve
                // against the fluid bridges of earlier commits.
                ClientBlock(
                    (entry.payload as DeltaPayload.Block).spec.aliasBlock(state),
                )
            }
            ClientRegistrySurgeon.registerAndBind(BuiltInRegistries.BLOCK, key, constructed.block)
            // Returned out of the lift so the wiring is adopted only after the raw id, schema and
            // state checks pass.
            built to constructed
        }
        val block = constructed.block
        // The raw id the registry assigned must agree with the delta entry.
        assertRawId(BuiltInRegistries.BLOCK.getId(block), entry)

        // Alias blocks come from their own spec, so only factory-built blocks are checked against
        // the wire schema.
        if (!entry.tombstoneAlias) {
            assertWireSchema(entry, block)
        }

        val states = block.stateDefinition.possibleStates
        // stateCount and stateIdBase must both be present; requireNotNull throws
        // IllegalArgumentException if either is null.
        val expectedCount = requireNotNull(entry.stateCount)
        if (states.size != expectedCount) {
            throw RegistryRestoreException(
                "Block ${entry.key} produced ${states.size} states; the delta expects $expectedCount",
            )
        }
        // State ids are seeded only after the state count matched the delta.
        ClientRegistrySurgeon.seedStates(Block.BLOCK_STATE_REGISTRY, states, requireNotNull(entry.stateIdBase))
        // Each state's cache is built after its id is seeded.
        states.forEach(BlockState::initCache)
        if (constructed.tints.isNotEmpty()) {
            // The tint registration is undone by unregistering the block.
            state.recordUndo(
                label = "Block tint sources for ${entry.key}",
                verify = { !TintCommitter.registered(block) },
                undo = { TintCommitter.unregister(block) },
            )
            TintCommitter.register(block, constructed.tints)
        }

        state.blocks[entry.key] = block
        state.adoptWiring(built)
        return block
    }

    private fun BlockSpec.aliasBlock(state: CommitState): Block {
        val fluidKey = liquidFluidKey
        // Only a vanilla-liquid schema with a fluid key needs a bridge; every other spec builds a
        // plain block.
        return if (states == StateSchema.VANILLA_LIQUID && fluidKey != null) {
            val bridge = state.bridges[fluidKey]
                ?: throw RegistryRestoreException("Liquid block $key references fluid $fluidKey outside this delta")
            // The fluid's source half must already be committed.
            if (!bridge.hasSource()) {
                throw RegistryRestoreException("Liquid block $key commits before its fluid $fluidKey's source half")
            }
            ClientSpecConstruction.liquidBlock(this, bridge)
        } else {
            ClientSpecConstruction.block(this)
        }
    }

    // The wire schema must match the constructed block's actual properties, so a construction bug
    // surfaces as a mismatch rather than a silently wrong state table.
    private fun assertWireSchema(entry: RegistryDeltaEntry, block: Block) {
        val wire = canonical((entry.payload as DeltaPayload.BlockSchema).states.properties)
        val actual = canonical(block.constructedSchema())
        if (wire != actual) {
            throw RegistryRestoreException(
                "Block ${entry.key} state schema mismatch: the factory built [${actual.describe()}]; the wire declares [${wire.describe()}]",
            )
        }
    }

    /**
     * The cast only fixes a type argument so getName can be called; erasure means it is not
     * checked at runtime.
     */
    @Suppress("UNCHECKED_CAST")
    private fun Block.constructedSchema(): List<StatePropertySpec> =
        stateDefinition.properties.map { property -> (property as Property<ClientStateValue>).propertySchema() }

    private fun <T : Comparable<T>> Property<T>.propertySchema(): StatePropertySpec =
        StatePropertySpec(name, possibleValues.map { getName(it) })

    private fun canonical(properties: List<StatePropertySpec>): List<StatePropertySpec> =
        properties.sortedBy(StatePropertySpec::name)

    private fun List<StatePropertySpec>.describe(): String =
        joinToString { "${it.name}=${it.values}" }
}
