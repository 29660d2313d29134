/*
 * Lists why something was deactivated, from rollback and replacement to failure.
 */
package dev.marrow.modulo.common

enum class DeactivationReason {
    ACTIVATION_ROLLBACK,
    PROFILE_REPLACED,
    DISCONNECTED,
    RUNTIME_SHUTDOWN,
    FAILURE,
}
