package dev.marrow.modulo.client

import net.minecraft.client.particle.ParticleProvider
import net.minecraft.client.particle.SpriteSet

/** Creates a client particle provider from a sprite set. */
fun interface ClientParticleProviderFactory {
    /** Creates the provider used to render new particle instances. */
    fun create(sprites: SpriteSet): ParticleProvider<*>
}
