/*
 * Reports activation as either active with an extension count, or failed.
 */
package dev.marrow.modulo.fabric.internal.engine

internal sealed interface ActivationOutcome {
    data class Active(val extensionCount: Int) : ActivationOutcome
    data class Failed(val diagnostic: String) : ActivationOutcome
}
