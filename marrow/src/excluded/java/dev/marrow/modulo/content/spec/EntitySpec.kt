/*
 * Holds one entity's catalogued identity and mob defaults as an immutable value whose constructor
 * rejects bad input. Because copy() also runs init, every instance has finite sizes, health and
 * speeds.
 */
package dev.marrow.modulo.content.spec

import dev.marrow.modulo.common.content.ContentKey

/** Immutable catalogued entity identity and mob defaults. */
public data class EntitySpec(
    val key: ContentKey,
    val category: String = DEFAULT_CATEGORY,
    val width: Float = 0.6f,
    val height: Float = 1.8f,
    val maxHealth: Double = 20.0,
    val movementSpeed: Double = 0.25,
    val fireImmune: Boolean = false,
    val clientTrackingRange: Int = 8,
    val persists: Boolean = true,
    val baseAttributes: Map<String, Double> = emptyMap(),
    /** Entity fields not known to this reader's catalogue. */
    val unknownFields: UnknownSpecFields = UnknownSpecFields.EMPTY,
) {
    /**
     * Each attribute entry must have a matching path and a finite value. One bad entry throws
     * IllegalArgumentException, so no spec is built.
     */
    init {
        require(CONSTANT_NAME_PATTERN.matches(category)) { "Invalid entity category name: $category" }
        baseAttributes.forEach { (path, value) ->
            require(REGISTRY_PATH_PATTERN.matches(path)) { "Invalid attribute path: $path" }
            require(value.isFinite()) { "baseAttributes[$path] must be finite" }
        }
        // Zero width or height passes, but NaN, infinities and negatives fail; for example, height
        // = -1f throws.
        require(width.isFinite() && width >= 0f) { "width must be finite and non-negative" }
        require(height.isFinite() && height >= 0f) { "height must be finite and non-negative" }
        // Unlike the sizes, maxHealth must be above zero, so 0.0 is rejected.
        require(maxHealth.isFinite() && maxHealth > 0.0) { "maxHealth must be finite and positive" }
        require(movementSpeed.isFinite() && movementSpeed >= 0.0) { "movementSpeed must be finite and non-negative" }
        require(clientTrackingRange > 0) { "clientTrackingRange must be positive" }
    }

    public companion object {
        /** Default category when none is given. */
        public const val DEFAULT_CATEGORY: String = "MISC"
    }
}
