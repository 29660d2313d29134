/*
 * Gathers finish futures from each authority, previousProfileCleared always and settled only when
 * observed, and reports the ones still pending plus whether any has failed.
 */
@file:JvmName("ConfigurationFinishBarrierKt")

package dev.marrow.modulo.fabric.internal.runtime

import java.util.concurrent.CompletableFuture

internal fun selectFinishDependencies(authorities: List<AuthorityFinishDependency>): FinishDependencySelection {
    val selected = authorities.flatMap { authority ->
        buildList {
            add(authority.previousProfileCleared)
            // An unobserved authority's settled future can neither keep the selection pending nor
            // mark it failed.
            if (authority.observed) add(authority.settled)
        }
    }
    // Done futures leave pending, but a failed one still sets failed.
    return FinishDependencySelection(
        pending = selected.filterNot(CompletableFuture<*>::isDone),
        failed = selected.any(CompletableFuture<*>::isCompletedExceptionally),
    )
}
