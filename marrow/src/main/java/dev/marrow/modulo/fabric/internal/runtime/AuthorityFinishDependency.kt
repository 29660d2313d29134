package dev.marrow.modulo.fabric.internal.runtime

import java.util.concurrent.CompletableFuture

/**
 * Whether an authority was observed, together with the futures for its
 * previous profile being cleared and its entry being settled.
 */
internal data class AuthorityFinishDependency(
    val observed: Boolean,
    val previousProfileCleared: CompletableFuture<Void>,
    val settled: CompletableFuture<Void>,
)
