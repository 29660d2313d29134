/*
 * Holds one menu's key, slot count and unrecognised fields, and checks the slot count when it is
 * constructed.
 */
package dev.marrow.modulo.content.spec

import dev.marrow.modulo.common.content.ContentKey

/** One menu definition. */
public data class MenuSpec(
    val key: ContentKey,
    val slotCount: Int = 1,
    val unknownFields: UnknownSpecFields = UnknownSpecFields.EMPTY,
) {
    init {
        // A count of zero or below is rejected.
        require(slotCount in 1..MAXIMUM_SLOTS) { "Menu slot count must be in 1..$MAXIMUM_SLOTS" }
    }

    public companion object {
        public const val MAXIMUM_SLOTS: Int = 256
    }
}
