package dev.marrow.modulo.engine

/**
 * The fixed raw-id registries and their load-order facts.
 */
public object DurableRegistries {

    /**
     * `setOf` iterates in declaration order. Ordering between registries is set only by
     * `IMPLICIT_AFTER`. `minecraft:data_component_type` is the only member missing from
     * `INTRUSIVE`.
     */
    public val IDS: Set<String> = setOf(
        "minecraft:block",
        "minecraft:fluid",
        "minecraft:item",
        "minecraft:block_entity_type",
        "minecraft:entity_type",
        "minecraft:data_component_type",
    )

    /**
     * Registries whose entries intrusively hold a raw id: the intrusive
     * members of [IDS].
     */
    public val INTRUSIVE: Set<String> = setOf(
        "minecraft:block",
        "minecraft:fluid",
        "minecraft:item",
        "minecraft:block_entity_type",
        "minecraft:entity_type",
    )

    /**
     * Registries whose entries own a vanilla `StateDefinition`.
     */
    public val STATE_REGISTRIES: Set<String> = setOf(
        "minecraft:block",
        "minecraft:fluid",
    )

    /**
     * Ordering edges implied by vanilla load order: each registry maps to the
     * registries it must come after.
     */
    public val IMPLICIT_AFTER: Map<String, Set<String>> = mapOf(
        "minecraft:block" to setOf("minecraft:fluid"),
        "minecraft:block_entity_type" to setOf("minecraft:block"),
        "minecraft:item" to setOf(
            "minecraft:block",
            "minecraft:fluid",
            "minecraft:data_component_type",
        ),
    )
}
