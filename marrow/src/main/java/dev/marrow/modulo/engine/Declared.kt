package dev.marrow.modulo.engine

import dev.marrow.modulo.common.content.ContentKey

/**
 * The read view of the kinds the loaded slices declared.
 */
public interface Declared {
    /** Whether some loaded slice declared [key] under registry [registryId]. */
    public fun declares(registryId: String, key: ContentKey): Boolean
}
