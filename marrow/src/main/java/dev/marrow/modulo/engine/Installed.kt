package dev.marrow.modulo.engine

import dev.marrow.modulo.common.content.ContentKey

/**
 * Objects already installed, exposed to a kind's `construct` so content can resolve references to content
 * installed earlier. A kind resolving another registry's content names that registry in its `after`, so
 * the target is already installed by the time the kind constructs.
 */
public interface Installed {
    /** The installed object for [key] in [registryId], or throws [ContentRefusal] if it is not installed. */
    public fun get(registryId: String, key: ContentKey): Any

    /** The installed object for [key] in [registryId], or null when absent. */
    public fun find(registryId: String, key: ContentKey): Any?

    /** The content key a live [value] is installed under in [registryId], or null when it is not installed. */
    public fun keyOf(registryId: String, value: Any): ContentKey?
}
