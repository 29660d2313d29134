package dev.marrow.weave.engine

/**
 * Identifies a baseline instruction by the key of its method and its ordinal among the method's
 * baseline instructions.
 */
data class SourceInstructionId(
    val methodKey: String,
    val baselineOrdinal: Int
) {
    /**
     * A blank key or a negative ordinal fails at construction, before the id is used.
     */
    init {
        require(methodKey.isNotBlank()) { "Source instruction method key must not be blank" }
        require(baselineOrdinal >= 0) { "Source instruction baseline ordinal must be non-negative" }
    }
}
