package dev.marrow.modulo.fabric.internal.content.apply

import dev.marrow.modulo.common.content.ContentKey
import dev.marrow.modulo.common.content.NativeRegistryFactory
import dev.marrow.modulo.content.DeltaPayload
import dev.marrow.modulo.content.RegistryDeltaEntry
import dev.marrow.modulo.fabric.internal.content.ClientRegistrySurgeon
import dev.marrow.modulo.fabric.internal.content.RegistryRestoreException
import net.minecraft.core.Registry
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.resources.Identifier
import net.minecraft.resources.ResourceKey

/**
 * Registers a native registry entry. The instance comes from the client factory
 * ([dev.marrow.modulo.common.content.NativeRegistryFactory]) registered for the entry's key and is
 * bound into the target registry named by the payload. An entry with no client factory fails
 * with a [RegistryRestoreException], as does a target registry that does not exist.
 */
internal object NativeCommitter {
  fun commit(entry: RegistryDeltaEntry, factories: Map<ContentKey, NativeRegistryFactory>) {
    // The cast throws ClassCastException for any other payload type, so only native entries may be
    // routed here.
    val payload = entry.payload as DeltaPayload.Native
    val factory =
      factories[entry.key]
        ?: throw RegistryRestoreException(
          "Native entry ${entry.key} has no client factory; the extension must expose " +
            "ClientSlice.prepare(ClientContentFactories) on its entrypoint owner",
        )
    // The target registry is resolved before the factory runs, so a missing registry fails without
    // creating an instance.
    val committed = targetRegistry(payload.targetRegistry)
    val instance = factory.create()
    ClientRegistrySurgeon.withMutableDirect(committed) {
      ClientRegistrySurgeon.registerDirectAndBind(
        committed,
        ResourceKey.create(committed.key(), entry.identifier()),
        instance,
      )
    }
    // The check uses the raw id the registry assigned to this exact instance, read only after it
    // was bound.
    assertRawId(committed.getId(instance), entry)
  }

  fun targetRegistry(target: ContentKey): Registry<Any> {
    // The cast is unchecked. Any existing registry is returned whatever its element type, while a
    // missing one or a non-registry value throws.
    @Suppress("UNCHECKED_CAST")
    return BuiltInRegistries.REGISTRY.getValue(Identifier.fromNamespaceAndPath(target.namespace, target.path)) as? Registry<Any>
      ?: throw RegistryRestoreException("Native target registry $target does not exist")
  }
}
