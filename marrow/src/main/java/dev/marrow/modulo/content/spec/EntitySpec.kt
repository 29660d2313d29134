/*
 * Holds an entity definition with plain defaults; the init block throws IllegalArgumentException
 * through require for any out-of-range value, so each built instance has passed these checks,
 * while unknownFields is carried unchecked.
 */
package dev.marrow.modulo.content.spec

import dev.marrow.modulo.common.content.ContentKey
import kotlin.math.abs

data class EntitySpec(
    val key: ContentKey,
    val category: String = DEFAULT_CATEGORY,
    val width: Float = 0.6f,
    val height: Float = 1.8f,
    val maxHealth: Double = 20.0,
    val movementSpeed: Double = 0.25,
    val fireImmune: Boolean = false,
    val clientTrackingRange: Int = 8,
    val persists: Boolean = true,
    /** Attribute paths paired with their base values. */
    val baseAttributes: Map<String, Double> = emptyMap(),
    val unknownFields: UnknownSpecFields = UnknownSpecFields.EMPTY,
) {
    init {
        require(CONSTANT_NAME_PATTERN.matches(category)) { "Invalid entity category name: $category" }
        baseAttributes.forEach { (path, value) ->
            require(REGISTRY_PATH_PATTERN.matches(path)) { "Invalid attribute path: $path" }
            // abs(NaN) <= MAX_VALUE is false and abs(±Infinity) exceeds it, so only finite values
            // pass.
            require(abs(value) <= Double.MAX_VALUE) { "baseAttributes[$path] must be finite" }
        }
        // Counted after the per-entry checks, so a map holding an invalid path reports that path
        // rather than its size.
        require(baseAttributes.size <= MAXIMUM_BASE_ATTRIBUTES) { "baseAttributes exceed $MAXIMUM_BASE_ATTRIBUTES entries" }
        // These ranges are inclusive and NaN fails them, so 0f and 16f pass while NaN or 16.1f
        // throws.
        require(width in 0f..16f) { "width must be in [0..16]" }
        require(height in 0f..16f) { "height must be in [0..16]" }
        // Zero is excluded but 1024.0 is allowed, and NaN fails both comparisons.
        require(maxHealth > 0.0 && maxHealth <= 1_024.0) { "maxHealth must be in (0..1024]" }
        require(movementSpeed in 0.0..2.0) { "movementSpeed must be in 0..2" }
        // The range has to fit the wire's unsigned byte.
        require(clientTrackingRange in 1..<256) {
            "clientTrackingRange must be in 1..255 (the wire's unsigned byte; vanilla uses up to 64)"
        }
    }

    companion object {
        /** Category used when none is given. */
        const val DEFAULT_CATEGORY = "MISC"

        /** Upper bound on the number of base attribute entries. */
        const val MAXIMUM_BASE_ATTRIBUTES = 64
    }
}
