/*
 * Thrown when a scope is unusable in its state; its failure reuses that message as
 * LIFECYCLE_CLOSED, never retryable.
 */
package dev.marrow.modulo.common

public class ScopeClosedException(
    public val scopeId: ScopeId,
    public val observedState: ScopeState,
) : IllegalStateException("Scope $scopeId is not usable in state $observedState"),
    ModuloFailureCarrier {
    override val failure: ModuloFailure =
        ModuloFailure(ModuloFailureCode.LIFECYCLE_CLOSED, ModuloRetryability.NEVER, message!!)
}
