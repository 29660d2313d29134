/*
 * Turns one sound-event delta entry into a registered SoundEvent. When buildActive yields an
 * authored build, expect supplies the event; otherwise it is built from the entry's spec. Either
 * way the event goes through registerDirect, is stored in state.sounds under entry.key, and is
 * then passed on to adoptWiring.
 */
package dev.marrow.modulo.fabric.internal.content.apply

import dev.marrow.modulo.content.ContentRegistryKind
import dev.marrow.modulo.content.DeltaPayload
import dev.marrow.modulo.content.RegistryDeltaEntry
import dev.marrow.modulo.fabric.internal.content.ClientSpecConstruction
import dev.marrow.modulo.fabric.internal.content.CollectedContentFactories
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.core.registries.Registries
import net.minecraft.sounds.SoundEvent

/**
 * Commits sound events. An active authored client factory supplies the [SoundEvent]; without
 * one, the event is constructed from the delivered spec.
 */
internal object SoundCommitter {
  fun commit(entry: RegistryDeltaEntry, factories: CollectedContentFactories, state: CommitState) {
    val authored = buildActive(factories, ContentRegistryKind.SOUND_EVENT, "sound event", entry, state)
    val built =
      authored?.expect<SoundEvent>(entry, "sound event")
        ?: run {
          // The payload is cast with as, so an entry whose payload is not DeltaPayload.Sound
          // throws ClassCastException on this path.
          val spec = (entry.payload as DeltaPayload.Sound).spec
          ClientSpecConstruction.sound(spec)
        }
    registerDirect(BuiltInRegistries.SOUND_EVENT, Registries.SOUND_EVENT, entry, built)
    state.sounds[entry.key] = built
    // Runs even when authored is null, which is the case for spec-built events.
    adoptWiring(state, authored)
  }
}
