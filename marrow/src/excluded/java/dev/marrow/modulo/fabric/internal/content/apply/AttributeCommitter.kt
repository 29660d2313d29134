/*
 * Commits one ATTRIBUTE delta entry on the client. It builds the attribute from the collected
 * factories, checks that the result is an Attribute, and registers it directly into the built-in
 * attribute registry. It then records the attribute in the shared commit state. A null build
 * result marks a tombstone alias, which this lane rejects.
 */
package dev.marrow.modulo.fabric.internal.content.apply

import dev.marrow.modulo.content.ContentRegistryKind
import dev.marrow.modulo.content.RegistryDeltaEntry
import dev.marrow.modulo.fabric.internal.content.CollectedContentFactories
import dev.marrow.modulo.fabric.internal.content.RegistryRestoreException

import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.core.registries.Registries
import net.minecraft.world.entity.ai.attributes.Attribute

/**
 * ATTRIBUTE commit. The factory's attribute is registered directly into the built-in registry.
 *
 * No tombstone alias exists: attributes have no alias construction, so an alias entry is rejected.
 */
object AttributeCommitter {
    fun commit(
        entry: RegistryDeltaEntry,
        factories: CollectedContentFactories,
        state: CommitState,
    ) {
        // Unlike the block lane, there is no spec-built fallback when buildActive returns null, so
        // a null fails the commit.
        val built = buildActive(factories, ContentRegistryKind.ATTRIBUTE, "attribute", entry, state)
            ?: throw RegistryRestoreException(
                "Attribute ${entry.key} arrived as a tombstone alias; boot-scoped attribute ids are never ledgered and have no alias construction",
            )
        // A wrong factory type fails here, before anything is registered.
        val attribute = built.value as? Attribute
            ?: throw RegistryRestoreException(
                "The client factory for attribute ${entry.key} returned ${built.value.javaClass.name}; this lane expects ${Attribute::class.java.name}",
            )
        registerDirect(BuiltInRegistries.ATTRIBUTE, Registries.ATTRIBUTE, entry, attribute)
        // The attribute is recorded only after registerDirect returns, so a failed registration
        // leaves no entry in state.attributes.
        state.attributes[entry.key] = attribute
        state.adoptWiring(built)
    }
}
