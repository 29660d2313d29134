package dev.marrow.modulo.fabric.internal.content.apply

import dev.marrow.modulo.client.ClientEntry
import dev.marrow.modulo.content.ContentRegistryKind
import dev.marrow.modulo.content.RegistryDeltaEntry
import dev.marrow.modulo.fabric.internal.content.ClientRegistrySurgeon
import dev.marrow.modulo.fabric.internal.content.CollectedContentFactories
import dev.marrow.modulo.fabric.internal.content.LedgeredKey
import dev.marrow.modulo.fabric.internal.content.RegistryRestoreException
import net.minecraft.core.Registry
import net.minecraft.resources.Identifier
import net.minecraft.resources.ResourceKey

/** Binds one raw id and checks it against the delta. */
internal fun <T> registerDirect(
    registry: Registry<T>,
    registryKey: ResourceKey<out Registry<T>>,
    entry: RegistryDeltaEntry,
    value: T,
)
{
    // The id check runs after the mutable block has closed, against the id the registry actually
    // assigned.
    ClientRegistrySurgeon.withMutableDirect(registry)
    {
        ClientRegistrySurgeon.registerDirectAndBind(
            registry,
            ResourceKey.create(registryKey, identifier(entry)),
            value,
        )
    }
    // A mismatch would leave client and server disagreeing on this raw id, so the commit fails
    // instead.
    assertRawId(registry.getId(value), entry)
}

internal fun assertRawId(actual: Int, entry: RegistryDeltaEntry)
{
    if (actual != entry.rawId)
    {
        throw RegistryRestoreException(
            "The live registry assigned ${entry.key} id $actual; the delta carries ${entry.rawId}",
        )
    }
}

/**
 * The delta key's namespace and path map directly onto the registry identifier.
 */
internal fun identifier(entry: RegistryDeltaEntry): Identifier =
    Identifier.fromNamespaceAndPath(entry.key.namespace, entry.key.path)

/** Resolves an active entry to its built handle, failing for a missing client factory;
 *  tombstone aliases yield null. */
internal fun buildActive(
    factories: CollectedContentFactories,
    kind: ContentRegistryKind,
    kindLabel: String,
    entry: RegistryDeltaEntry,
    state: CommitState,
): ClientEntry<Any>?
{
    // Tombstone aliases never consult the factories; the caller supplies a placeholder instead.
    if (entry.tombstoneAlias) return null
    val build = factories.ledgered[LedgeredKey(kind, entry.key)]
        ?: throw RegistryRestoreException(
            "Active $kindLabel ${entry.key} has no client factory; the slice must register it " +
                "via ClientSlice.prepare(ClientContentFactories)",
        )
    return build.create(state)
}

/** The built handle, type-checked against what this lane expects — a factory registered for
 *  the wrong kind fails here. */
internal inline fun <reified T : Any> ClientEntry<*>.expect(entry: RegistryDeltaEntry, kindLabel: String): T
{
    // The cast is erased for generic T, so only the outer class is checked. For
    // DataComponentType<*>, any component passes whatever its value type.
    val typed = value as? T
        ?: throw RegistryRestoreException(
            "The client factory for $kindLabel ${entry.key} returned ${this.value::class.java.name}; " +
                "this lane expects ${T::class.java.name}",
        )
    return typed
}

/** Adopts a built entry's declared wiring: record-first undo (with its proof), then install. */
internal fun CommitState.adoptWiring(built: ClientEntry<*>?)
{
    // A null entry (a tombstone alias) adopts nothing. The undo is recorded before install, so an
    // install that throws part way still leaves its undo on the list.
    built?.wiring?.forEach { wiring ->
        this.recordUndo(wiring.describe, wiring::proveUndone, wiring::undo)
        wiring.install()
    }
}
