/*
 * Names each vanilla registry that a client ledger builds into and pairs it with that registry's
 * namespaced ContentKey; ClientContentFactories.ledgeredEntry takes a lane to pick the registry
 * for a factory's value.
 */
package dev.marrow.modulo.client

import dev.marrow.modulo.common.content.ContentKey

/**
 * The vanilla registries whose client-side construction a ledger owns, each
 * with its registry key.
 */
enum class ClientLedgerLane(val registry: ContentKey) {
    FLUID(ContentKey("minecraft:fluid")),
    SOUND_EVENT(ContentKey("minecraft:sound_event")),
    PARTICLE_TYPE(ContentKey("minecraft:particle_type")),
    /**
     * The constant's name differs from the registry path, since status effects are held in the
     * mob_effect registry.
     */
    STATUS_EFFECT(ContentKey("minecraft:mob_effect")),
    MENU(ContentKey("minecraft:menu")),
    DATA_COMPONENT(ContentKey("minecraft:data_component_type")),
    BLOCK(ContentKey("minecraft:block")),
    BLOCK_ENTITY(ContentKey("minecraft:block_entity_type")),
    ITEM(ContentKey("minecraft:item")),
    ENTITY_TYPE(ContentKey("minecraft:entity_type")),
    ATTRIBUTE(ContentKey("minecraft:attribute")),
}
