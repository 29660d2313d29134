package dev.marrow.modulo.common

/** Callback-scoped cancellation state. */
interface CancellationState {
    /** Whether cancellation was requested. */
    val isCancellationRequested: Boolean
}
