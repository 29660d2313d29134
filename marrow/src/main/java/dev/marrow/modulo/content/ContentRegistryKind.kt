package dev.marrow.modulo.content

/**
 * Gives each registry kind a namespaced registry key string, and supports lookup from key back to
 * kind.
 */
enum class ContentRegistryKind(val registryKey: String) {
    FLUID("minecraft:fluid"),
    SOUND_EVENT("minecraft:sound_event"),
    PARTICLE_TYPE("minecraft:particle_type"),
    STATUS_EFFECT("minecraft:mob_effect"),
    MENU("minecraft:menu"),
    DATA_COMPONENT("minecraft:data_component_type"),
    NATIVE("modulo:native"),
    BLOCK("minecraft:block"),
    BLOCK_ENTITY("minecraft:block_entity_type"),
    ITEM("minecraft:item"),
    ENTITY_TYPE("minecraft:entity_type"),
    ATTRIBUTE("minecraft:attribute");

    companion object {
        /**
         * Scans the constants in declaration order and returns null for an unknown key, so callers
         * must handle the missing case.
         */
        @JvmStatic
        fun byRegistryKey(key: String): ContentRegistryKind? = entries.firstOrNull { it.registryKey == key }
    }
}
