package dev.marrow.modulo.fabric.internal.activation

import dev.marrow.modulo.client.ClientContentLookup
import dev.marrow.modulo.fabric.internal.content.CollectedContentFactories

/**
 * Captured content staged for a client activation, committed, restored and
 * verified before the activation settles.
 */
internal interface StagedContent {
    /**
     * Commits this captured content, applying the collected [factories].
     * An empty [CollectedContentFactories] is the default.
     */
    fun commit(factories: CollectedContentFactories = CollectedContentFactories())

    /** Restores the staged content and verifies it. */
    fun restoreAndVerify()

    /** The content lookup of this stage, or null when it has none. */
    fun contentLookup(): ClientContentLookup? = null
}
