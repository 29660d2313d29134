package dev.marrow.modulo.engine

import dev.marrow.modulo.common.content.ContentKey

/**
 * A plain keyed map of installed live objects, grouped by registry in insertion order. It holds objects
 * from every registry it was given, so a kind can reach content installed earlier in another registry.
 */
internal class InstalledObjects : Installed {
    private val byRegistry = linkedMapOf<String, LinkedHashMap<ContentKey, Any>>()

    /**
     * This refuses instead of returning null, so a kind that forgot to name a registry in `after`
     * gets a named content error.
     */
    override fun get(registryId: String, key: ContentKey): Any = find(registryId, key)
        ?: throw ContentRefusal(
            "content.unresolved",
            linkedMapOf("registry" to registryId, "key" to key.value),
            "the key is not installed yet or not in this delta; a kind resolving it must name " +
                "$registryId in `after`",
        )

    override fun find(registryId: String, key: ContentKey): Any? = byRegistry[registryId]?.get(key)

    /**
     * Matching is by identity, not equals, and scans the registry linearly. If one instance sits
     * under two keys, the first inserted key is returned.
     */
    override fun keyOf(registryId: String, value: Any): ContentKey? = byRegistry[registryId]
        ?.entries
        ?.firstOrNull { it.value === value }
        ?.key

    /** Records an installed object under its registry and key. */
    internal fun put(registryId: String, key: ContentKey, value: Any) {
        // A second put for the same key replaces the earlier object but keeps its original
        // insertion position.
        byRegistry.getOrPut(registryId) { linkedMapOf() }[key] = value
    }
}
