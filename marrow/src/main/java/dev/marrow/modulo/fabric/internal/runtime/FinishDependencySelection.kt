/*
 * Pairs a list of pending void futures with a failed flag.
 */
package dev.marrow.modulo.fabric.internal.runtime

import java.util.concurrent.CompletableFuture

internal data class FinishDependencySelection(
    val pending: List<CompletableFuture<Void>>,
    val failed: Boolean,
)
