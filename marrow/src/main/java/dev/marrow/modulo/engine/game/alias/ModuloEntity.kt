package dev.marrow.modulo.engine.game.alias

import net.minecraft.server.level.ServerLevel
import net.minecraft.world.damagesource.DamageSource
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.Mob
import net.minecraft.world.level.Level

/**
 * An entity that reads its state through an [EntityBridge]. While tombstoned it is invulnerable, never
 * despawns and cannot be pushed; otherwise damage, despawn and pushability are vanilla.
 */
class ModuloEntity(type: EntityType<out Mob>, level: Level, private val bridge: EntityBridge) :
    Mob(type, level) {

    override fun isInvulnerableTo(level: ServerLevel, source: DamageSource): Boolean {
        // While tombstoned, every damage source is refused. Otherwise vanilla decides.
        return if (bridge.tombstone) true else super.isInvulnerableTo(level, source)
    }

    override fun checkDespawn() {
        // Skipping vanilla's despawn check keeps a tombstoned entity in the world.
        if (bridge.tombstone) return
        super.checkDespawn()
    }

    override fun isPushable(): Boolean {
        // False here means a tombstoned entity cannot be pushed.
        return if (bridge.tombstone) false else super.isPushable()
    }
}
