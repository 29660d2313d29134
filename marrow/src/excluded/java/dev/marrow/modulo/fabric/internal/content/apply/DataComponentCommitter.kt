/*
 * Commits one data-component delta entry on the client: it builds or aliases the component,
 * registers it at the delta's raw id, records it for later lookups, then adopts its wiring. A
 * payload that is not a DeltaPayload.DataComponent fails at the cast.
 */
package dev.marrow.modulo.fabric.internal.content.apply

import com.mojang.serialization.Codec
import dev.marrow.modulo.content.ContentRegistryKind
import dev.marrow.modulo.content.DeltaPayload
import dev.marrow.modulo.content.RegistryDeltaEntry
import dev.marrow.modulo.fabric.internal.content.CollectedContentFactories
import dev.marrow.modulo.fabric.internal.content.RegistryRestoreException
import net.minecraft.core.component.DataComponentType
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.core.registries.Registries

internal object DataComponentCommitter
{
    fun commit(
        entry: RegistryDeltaEntry,
        factories: CollectedContentFactories,
        state: CommitState,
    )
    {
        val spec = (entry.payload as DeltaPayload.DataComponent).spec
        val built = buildActive(
            factories,
            ContentRegistryKind.DATA_COMPONENT,
            "data component", entry, state,
        )
        // A tombstone alias makes buildActive return null, so a bare persistent component with a
        // pass-through codec holds the id; nothing client-built backs it.
        val component: DataComponentType<*> = if (built == null)
        {
            passthroughAlias()
        }
        else
        {
            // The client must build a component of the IDENTICAL durability mode.
            val active = built.expect<DataComponentType<*>>(entry, "data component")
            // check throws IllegalStateException on a mismatch, before anything is registered.
            check(active.isTransient == spec.transient) {
                "Data component ${entry.key} transience mismatch: the server declared " +
                    "transient=${spec.transient}, the client factory built " +
                    "transient=${active.isTransient}"
            }
            active
        }
        registerDirect(BuiltInRegistries.DATA_COMPONENT_TYPE, Registries.DATA_COMPONENT_TYPE, entry, component)
        // Stored only after registerDirect binds and confirms the raw id, so a failed registration
        // never becomes visible to later content lookups.
        state.dataComponents[entry.key] = component
        // For an alias built is null and no wiring is adopted.
        state.adoptWiring(built)
    }

    private fun passthroughAlias(): DataComponentType<*> =
        DataComponentType.builder<Any>().persistent(Codec.PASSTHROUGH).build()
}
