/*
 * Carries a barrier's answer: allowed, or blocked with a diagnostic message.
 */
package dev.marrow.modulo.fabric.internal.engine

/** Whether activation may proceed. */
internal sealed interface ActivationPermission {
    data object Allowed : ActivationPermission
    data class Blocked(val diagnostic: String) : ActivationPermission
}
