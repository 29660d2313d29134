/*
 * Turns one status-effect delta entry into a registered MobEffect. When buildActive yields an
 * authored build, expect supplies the effect; otherwise it is built from the entry's spec. The
 * effect goes through registerDirect into the mob-effect registry, is stored in
 * state.statusEffects under entry.key, and is then passed on to adoptWiring.
 */
package dev.marrow.modulo.fabric.internal.content.apply

import dev.marrow.modulo.content.ContentRegistryKind
import dev.marrow.modulo.content.DeltaPayload
import dev.marrow.modulo.content.RegistryDeltaEntry
import dev.marrow.modulo.fabric.internal.content.ClientSpecConstruction
import dev.marrow.modulo.fabric.internal.content.CollectedContentFactories
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.core.registries.Registries
import net.minecraft.world.effect.MobEffect

/**
 * Commits status effects. An active authored client factory supplies the [MobEffect]; without
 * one, the effect is constructed from the delivered spec.
 */
internal object StatusEffectCommitter {
  fun commit(entry: RegistryDeltaEntry, factories: CollectedContentFactories, state: CommitState) {
    val authored = buildActive(factories, ContentRegistryKind.STATUS_EFFECT, "status effect", entry, state)
    val built =
      authored?.expect<MobEffect>(entry, "status effect")
        ?: run {
          // The payload is cast with as, so a payload other than DeltaPayload.StatusEffect throws
          // ClassCastException here.
          val spec = (entry.payload as DeltaPayload.StatusEffect).spec
          ClientSpecConstruction.statusEffect(spec)
        }
    registerDirect(BuiltInRegistries.MOB_EFFECT, Registries.MOB_EFFECT, entry, built)
    state.statusEffects[entry.key] = built
    // Called unconditionally, including with a null authored for spec-built effects.
    adoptWiring(state, authored)
  }
}
