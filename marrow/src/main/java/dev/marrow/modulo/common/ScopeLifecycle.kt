package dev.marrow.modulo.common

/**
 * Long-lived collaborators use this view to wait for readiness and participate
 * in orderly shutdown without gaining authority to mutate another owner's scope.
 */
interface ScopeLifecycle {
    /**
     * The phase is read-only here; no member of this view changes it.
     */
    val phase: ScopePhase

    fun onReady(callback: () -> Unit): Registration

    fun onClosing(callback: (ClosingContext) -> Unit): Registration
}
