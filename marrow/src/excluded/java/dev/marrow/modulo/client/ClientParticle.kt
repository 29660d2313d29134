package dev.marrow.modulo.client

import net.minecraft.core.particles.ParticleType

/** Client particle type paired with its typed provider registration. */
class ClientParticle(
    val type: ParticleType<*>,
    val provider: ClientParticleProviderFactory? = null,
)
