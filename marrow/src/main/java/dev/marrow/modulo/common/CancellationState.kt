package dev.marrow.modulo.common

/** Callback-scoped cancellation state. */
fun interface CancellationState {
    /** Whether cancellation was requested. */
    fun isCancellationRequested(): Boolean
}
