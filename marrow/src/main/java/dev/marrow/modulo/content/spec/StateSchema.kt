package dev.marrow.modulo.content.spec

/**
 * Ordered enumerated state properties.
 */
data class StateSchema(val properties: List<StatePropertySpec>) {
    /**
     * An empty property list is valid and yields one state.
     */
    init {
        require(properties.size <= MAXIMUM_PROPERTIES) { "State schema exceeds $MAXIMUM_PROPERTIES properties" }
        require(properties.map { it.name }.toSet().size == properties.size) { "State schema repeats a property name" }
        // The product is checked after every factor, so the Long stays small and cannot overflow.
        // For example, 16 × 16 × 256 reaches 65,536 and is rejected at the third property.
        var count = 1L
        properties.forEach {
            count *= it.values.size
            require(count <= MAXIMUM_STATE_COUNT) { "State schema exceeds $MAXIMUM_STATE_COUNT states" }
        }
    }

    /** The cross-product cardinality implied by [properties] and validated by construction. */
    val expectedStateCount: Int = properties.fold(1L) { count, property -> count * property.values.size }.toInt()

    companion object {
        const val MAXIMUM_PROPERTIES: Int = 16
        // Keeps the fold below safely within Int.
        const val MAXIMUM_STATE_COUNT: Int = 65_535

        /** The stateless property scope: exactly one, empty state. */
        @JvmField
        val EMPTY: StateSchema = StateSchema(emptyList())

        /** Vanilla's liquid-level property, with values 0 through 15. */
        @JvmField
        val VANILLA_LIQUID: StateSchema = StateSchema(listOf(StatePropertySpec("level", (0..15).map(Int::toString))))
    }
}
