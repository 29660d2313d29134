/*
 * Describes a sound event by key, with an optional fixed range that, when set, must lie above 0
 * and be at most 256.
 */
package dev.marrow.modulo.content.spec

import dev.marrow.modulo.common.content.ContentKey

data class SoundEventSpec(
    val key: ContentKey,
    val fixedRange: Float? = null,
    val unknownFields: UnknownSpecFields = UnknownSpecFields.EMPTY,
) {
    init {
        require(fixedRange == null || (fixedRange > 0.0f && fixedRange <= 256.0f)) { "fixedRange must be in (0, 256]" }
    }
}
