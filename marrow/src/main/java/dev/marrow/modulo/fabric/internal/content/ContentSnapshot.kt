package dev.marrow.modulo.fabric.internal.content

import dev.marrow.modulo.content.ContentRegistryKind

/**
 * Rollback bookkeeping for a content batch: the pre-batch registry sizes plus the block/fluid
 * state counts.
 */
internal class ContentSnapshot(
    val registrySizes: Map<ContentRegistryKind, Int>,
    val blockStates: Int,
    val fluidStates: Int,
    /** Pre-batch size per client-native registry (by identifier). */
    val nativeRegistrySizes: Map<String, Int> = emptyMap(),
)
