package dev.marrow.modulo.fabric.internal.activation

import java.util.concurrent.CompletableFuture

/**
 * Outcome of retiring a profile scope: [Retired] when retirement has finished,
 * [Deferred] when it finishes with [Deferred.completion], or [Uncertain] when
 * it could not be confirmed.
 */
internal sealed class RetirementResult {
    /**
     * A data object, so it has value equality and its string form is its name.
     */
    data object Retired : RetirementResult()

    /**
     * Equality compares the future by identity, since CompletableFuture does not override equals.
     */
    data class Deferred(
        val completion: CompletableFuture<Void>,
    ) : RetirementResult()

    /** Retirement could not be confirmed; carries the backing involved. */
    data class Uncertain(
        val backing: ProfileBacking,
    ) : RetirementResult()
}
