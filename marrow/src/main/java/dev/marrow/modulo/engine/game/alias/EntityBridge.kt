package dev.marrow.modulo.engine.game.alias

import dev.marrow.modulo.content.spec.EntitySpec

/**
 * The per-entity handle a live [ModuloEntity] reads through: the resident [EntitySpec] and the
 * thread-safe [tombstone] flag.
 */
class EntityBridge(val spec: EntitySpec) {
    /**
     * Volatile so a flag set on one thread is seen by entity code on another without locking.
     */
    @Volatile
    var tombstone: Boolean = false
}
