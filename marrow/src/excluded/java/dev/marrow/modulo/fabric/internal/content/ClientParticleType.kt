/*
 * Makes SimpleParticleType constructible here, passing the limiter-override flag straight through.
 */
package dev.marrow.modulo.fabric.internal.content

import net.minecraft.core.particles.SimpleParticleType

class ClientParticleType(
    overrideLimiter: Boolean
) : SimpleParticleType(overrideLimiter)
