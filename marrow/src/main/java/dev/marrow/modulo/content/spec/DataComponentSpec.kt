/*
 * Describes a data component by its key, a transient flag that defaults to false, and carried
 * unknown fields.
 */
package dev.marrow.modulo.content.spec

import dev.marrow.modulo.common.content.ContentKey

data class DataComponentSpec(
    val key: ContentKey,
    val transient: Boolean = false,
    val unknownFields: UnknownSpecFields = UnknownSpecFields.EMPTY,
)
