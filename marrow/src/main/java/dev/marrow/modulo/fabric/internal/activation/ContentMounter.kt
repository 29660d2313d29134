package dev.marrow.modulo.fabric.internal.activation

import dev.marrow.modulo.fabric.internal.engine.CachedContent

/**
 * Functional interface staging cached content into a nullable StagedContent, plus a nested
 * IllegalStateException subtype.
 */
internal fun interface ContentMounter {
    fun stage(content: CachedContent): StagedContent?

    class ContentStageException(message: String) : IllegalStateException(message)
}
