/*
 * Commits one fluid delta entry to the client. Within a mutable window on the fluid registry it
 * gets a ClientFluid from the factory lane, or assembles one from the wire spec, then stages the
 * fluid's intrusive holder and registers it. Afterwards it checks the raw id and state count and
 * seeds the states from the wire base. It then merges the optional physics tag and registers an
 * optional render model, recording an undo before each write. Finally it records the fluid and
 * adopts the factory wiring.
 */
package dev.marrow.modulo.fabric.internal.content.apply

import dev.marrow.modulo.client.ClientFluid
import dev.marrow.modulo.content.ContentRegistryKind
import dev.marrow.modulo.content.DeltaPayload
import dev.marrow.modulo.content.RegistryDeltaEntry
import dev.marrow.modulo.fabric.internal.content.ClientFluidBridge
import dev.marrow.modulo.fabric.internal.content.ClientRegistrySurgeon
import dev.marrow.modulo.fabric.internal.content.ClientSpecConstruction
import dev.marrow.modulo.fabric.internal.content.CollectedContentFactories
import dev.marrow.modulo.fabric.internal.content.RegistryRestoreException

import net.fabricmc.fabric.api.client.render.fluid.v1.FluidRenderingRegistry
import net.minecraft.core.Holder
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.core.registries.Registries
import net.minecraft.resources.Identifier
import net.minecraft.resources.ResourceKey
import net.minecraft.tags.TagKey
import net.minecraft.world.level.material.Fluid

/**
 * Fluids: the built `Fluid` is registered and raw-id-asserted, its
 * `FluidState`s are seeded at their wire base, its physics tag is
 * staged, and its render model is registered when one is bound.
 */
internal object FluidCommitter {

    fun commit(
        entry: RegistryDeltaEntry,
        factories: CollectedContentFactories,
        state: CommitState,
    ) {
        val result = ClientRegistrySurgeon.withMutable(BuiltInRegistries.FLUID) {
            val active = buildActive(factories, ContentRegistryKind.FLUID, "fluid", entry, state)
            val built: ClientFluid = if (active != null) {
                (active.value as? ClientFluid) ?: throw RegistryRestoreException(
                    "The client factory for fluid ${entry.key} returned " +
                        "${active.value.javaClass.name}; this lane expects ${ClientFluid::class.java.name}",
                )
            } else {
                val spec = (entry.payload as DeltaPayload.Fluid).spec
                // Without a client factory the fluid half is built from the wire spec,
                // sharing one bridge per spec key.
                val bridge = state.bridges.getOrPut(spec.key) { ClientFluidBridge(spec) }
                // The flowing flag comes from the payload, and single is true when the entry key
                // is listed in state.singleFormFluids.
                ClientFluid(
                    ClientSpecConstruction.fluidHalf(
                        bridge,
                        flowing = (entry.payload as DeltaPayload.Fluid).flowing,
                        single = entry.key in state.singleFormFluids,
                    ) as Fluid,
                    spec.physicsTag,
                    ClientSpecConstruction.fluidRendering(spec),
                )
            }
            val fluid = built.fluid
            // Stage the intrusive holder before registering.
            ClientRegistrySurgeon.stageIntrusiveHolder(
                BuiltInRegistries.FLUID,
                fluid,
                fluid.builtInRegistryHolder(),
            )
            ClientRegistrySurgeon.registerAndBind(
                BuiltInRegistries.FLUID,
                ResourceKey.create(Registries.FLUID, entry.identifier()),
                fluid,
            )
            active to built
        }
        // builtOrNull holds the factory result, or null on the wire-spec path.
        val (builtOrNull, constructed) = result
        val fluid = constructed.fluid
        assertRawId(BuiltInRegistries.FLUID.getId(fluid), entry)

        val possible = fluid.stateDefinition.possibleStates
        // A null stateCount or stateIdBase fails requireNotNull with IllegalArgumentException. The
        // count must match exactly: with stateCount 2, a fluid producing 2 states passes and one
        // producing 1 throws.
        val expected = requireNotNull(entry.stateCount)
        if (possible.size != expected) {
            throw RegistryRestoreException(
                "Fluid ${entry.key} produced ${possible.size} fluid states; the delta expects $expected",
            )
        }
        // Seeding follows the count check, so seedStates always receives exactly stateCount
        // states.
        ClientRegistrySurgeon.seedStates(Fluid.FLUID_STATE_REGISTRY, possible, requireNotNull(entry.stateIdBase))

        // A null physicsTag gives no tag and skips the merge below; otherwise the raw namespace
        // and path are rebuilt into a fluid TagKey.
        val tag: TagKey<Fluid>? = constructed.physicsTag?.let { raw ->
            TagKey.create(Registries.FLUID, Identifier.fromNamespaceAndPath(raw.namespace, raw.path))
        }
        // Undo drops the fluid from every tag it carries.
        val holder = BuiltInRegistries.FLUID.wrapAsHolder(fluid)
        // Recorded before the merge. isAbsent holds when none of the holder's tags lists it as a
        // member, and restore removes the holder from each tag it carries.
        state.recordUndo(
            "Registry tags for fluid ${entry.key}",
            isAbsent = { holder.carriedTags().none { it.tagCarries(holder) } },
            restore = {
                for (staged in holder.carriedTags()) ClientRegistrySurgeon.removeFromRegistryTag(BuiltInRegistries.FLUID, staged, holder)
            },
        )
        if (tag != null) {
            ClientRegistrySurgeon.mergeRegistryTag(BuiltInRegistries.FLUID, tag, listOf(BuiltInRegistries.FLUID.wrapAsHolder(fluid)))
        }

        // Render registration, when the fluid binds a render model.
        constructed.rendering?.let { rendering ->
            state.recordUndo(
                "Fluid render model for ${entry.key}",
                isAbsent = { fluid !in renderingMap("MODELS") && fluid !in renderingMap("HANDLERS") },
                restore = {
                    renderingMap("MODELS").remove(fluid)
                    renderingMap("HANDLERS").remove(fluid)
                },
            )
            // The undo above counts the fluid as absent only when neither Fabric's MODELS nor
            // HANDLERS map holds it, and restore clears both.
            FluidRenderingRegistry.register(fluid, rendering)
        }
        // The fluid enters state only after every check and registration above has passed.
        state.fluids[entry.key] = fluid
        state.adoptWiring(builtOrNull)
    }

    // The tags the holder currently carries.
    private fun Holder<Fluid>.carriedTags(): List<TagKey<Fluid>> =
        tags().toList()

    /**
     * Membership is tested by reference identity against the tag's member list, not by equality.
     */
    private fun TagKey<Fluid>.tagCarries(holder: Holder<Fluid>): Boolean =
        ClientRegistrySurgeon.registryTagMembers(BuiltInRegistries.FLUID, this).any { it === holder }

    // Fabric's internal fluid rendering maps, read reflectively so the registration can be undone.
    private fun renderingMap(name: String): MutableMap<Any, Any> =
        ImplStatics.staticMap(
            ImplStatics.type("net.fabricmc.fabric.impl.client.rendering.fluid.FluidRenderingRegistryImpl"),
            name,
        )
}
