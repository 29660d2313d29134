/*
 * Defines a translucent quad particle whose lifetime, gravity and size come from a ParticleSpec.
 * When a SpriteSet is given, the sprite follows the particle's age: it is set once at creation and
 * again on each tick while the particle lives.
 */
package dev.marrow.modulo.fabric.internal.content

import dev.marrow.modulo.content.spec.ParticleSpec
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.client.particle.SingleQuadParticle
import net.minecraft.client.particle.SpriteSet
import net.minecraft.client.renderer.texture.TextureAtlasSprite

class ClientModuloParticle(
    level: ClientLevel,
    x: Double,
    y: Double,
    z: Double,
    xd: Double,
    yd: Double,
    zd: Double,
    sprite: TextureAtlasSprite,
    spec: ParticleSpec,
    private val animationSprites: SpriteSet? = null,
) : SingleQuadParticle(level, x, y, z, xd, yd, zd, sprite) {
    init {
        lifetime = spec.lifetimeTicks
        gravity = spec.gravity.toFloat()
        // Multiplies the size the base constructor already set, so a scale of 2 doubles it.
        quadSize *= spec.scale
        animationSprites?.let(::setSpriteFromAge)
    }

    override fun tick() {
        super.tick()
        // super.tick() may have just removed the particle, so the sprite only advances while it is
        // still alive.
        if (isAlive) {
            animationSprites?.let(::setSpriteFromAge)
        }
    }

    override fun getLayer(): Layer = Layer.TRANSLUCENT
}
