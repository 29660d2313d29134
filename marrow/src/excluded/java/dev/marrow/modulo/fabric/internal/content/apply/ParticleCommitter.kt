package dev.marrow.modulo.fabric.internal.content.apply

import dev.marrow.modulo.client.ClientParticle
import dev.marrow.modulo.client.ClientParticleProviderFactory
import dev.marrow.modulo.content.ContentRegistryKind
import dev.marrow.modulo.content.DeltaPayload
import dev.marrow.modulo.content.RegistryDeltaEntry
import dev.marrow.modulo.fabric.internal.content.ClientSpecConstruction
import dev.marrow.modulo.fabric.internal.content.CollectedContentFactories
import dev.marrow.modulo.fabric.internal.content.RegistryRestoreException
import net.minecraft.client.Minecraft
import net.minecraft.client.particle.ParticleResources
import net.minecraft.core.particles.ParticleType
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.core.registries.Registries

/**
 * Commits particle types. An active authored client factory supplies the [ClientParticle];
 * without one, it is constructed from the delivered spec. The type is registered directly and,
 * when the particle declares a provider, that provider is wired into the particle engine.
 */
internal object ParticleCommitter {
  fun commit(entry: RegistryDeltaEntry, factories: CollectedContentFactories, state: CommitState) {
    // This is null when no active authored factory exists; the spec-built particle is then used
    // instead.
    val authored = buildActive(factories, ContentRegistryKind.PARTICLE_TYPE, "particle type", entry, state)
    val built =
      authored?.expect<ClientParticle>(entry, "particle type")
        ?: ClientSpecConstruction.particle((entry.payload as DeltaPayload.Particle).spec)
    // The type must be registered before its provider is wired, because registerParticleProvider
    // reads its key and raw id from this registry and throws when the key is absent.
    registerDirect(BuiltInRegistries.PARTICLE_TYPE, Registries.PARTICLE_TYPE, entry, built.type)
    state.particles[entry.key] = built.type
    built.provider?.let { registerParticleProvider(built.type, it, state) }
    adoptWiring(state, authored)
  }

  /**
   * Wires [providerFactory]'s provider for [type] into the particle engine's resources. No-op
   * while there are no particle resources yet.
   *
   * Two maps are filled:
   *  - the provider map, keyed by the type's raw id; and
   *  - the sprite-set map, keyed by the type's identifier, with the (initially empty)
   *    MutableSpriteSet handed to the provider factory.
   *
   * An undo is recorded that removes both entries again.
   */
  fun registerParticleProvider(type: ParticleType<*>, providerFactory: ClientParticleProviderFactory, state: CommitState) {
    // This returns before any undo is recorded, so a skipped provider leaves nothing to undo.
    val resources = particleResources() ?: return

    val spriteSet = ParticleResources.MutableSpriteSet()
    val provider = providerFactory.create(spriteSet)
    val identifier =
      BuiltInRegistries.PARTICLE_TYPE.getKey(type)
        ?: throw RegistryRestoreException("Particle type $type is not registered; its provider has no identifier to bind")
    val id = BuiltInRegistries.PARTICLE_TYPE.getId(type)
    // The undo is recorded before either map is written. Its check passes once both entries are
    // gone, or when no particle resources exist.
    state.recordUndo("Particle provider for $identifier", {
      val live = particleResources()
      live == null || (!live.providers.containsKey(id) && !live.spriteSets.containsKey(identifier))
    }) {
      // Resources are looked up again instead of reusing the captured ones, so the undo acts on
      // whichever engine is live when it runs.
      particleResources()?.let { live ->
        live.providers.remove(id)
        live.spriteSets.remove(identifier)
      }
    }
    resources.spriteSets[identifier] = spriteSet
    resources.providers[id] = provider
  }

  /** Looked up on every call; null while the client or its particle engine is not available. */
  fun particleResources(): ParticleResources? = Minecraft.getInstance()?.particleEngine?.resourceManager
}
