/*
 * Holds a status effect's key, category, 24-bit color and unrecognized encoded fields, and checks
 * category and color on construction.
 */
package dev.marrow.modulo.content.spec

import dev.marrow.modulo.common.content.ContentKey

/** A registered status effect. */
data class StatusEffectSpec(
    val key: ContentKey,
    val category: String = DEFAULT_CATEGORY,
    val colorRgb: Int,
    val unknownFields: UnknownSpecFields = UnknownSpecFields.EMPTY
) {
    init {
        require(CONSTANT_NAME_PATTERN.matches(category)) { "Invalid effect category name: $category" }
        // Accepts 0 through 0xFFFFFF; 0x1000000 or any negative value throws.
        require(colorRgb in 0..0xFFFFFF) { "colorRgb must be a 24-bit RGB value" }
    }

    companion object {
        /** The baseline category, omitted from the encoded form. */
        const val DEFAULT_CATEGORY = "NEUTRAL"
    }
}
