package dev.marrow.modulo.common

/**
 * Values available while closing.
 *
 * @property reason Reason for the deactivation.
 * @property failure Failure detail; only allowed with FAILURE or ACTIVATION_ROLLBACK.
 */
public class ClosingContext @JvmOverloads constructor(public val reason: DeactivationReason, public val failure: ModuloFailure? = null) {
    init {
        // A failure detail with any other reason throws IllegalArgumentException at construction.
        // A null failure is accepted for every reason.
        require(failure == null || reason == DeactivationReason.FAILURE || reason == DeactivationReason.ACTIVATION_ROLLBACK) {
            "Failure detail requires FAILURE or ACTIVATION_ROLLBACK deactivation"
        }
    }

    override fun toString(): String =
        if (failure == null) "ClosingContext($reason)" else "ClosingContext($reason, $failure)"
}
