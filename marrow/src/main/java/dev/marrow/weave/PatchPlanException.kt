/*
 * Rejects a plan that cannot run and pairs the message with a Code, so callers can branch on the
 * reason; as an IllegalArgumentException it also fits require-style handling.
 */
package dev.marrow.weave

/** Stable rejection for a non-runnable patch plan. */
public class PatchPlanException(
    public val code: Code,
    message: String,
) : IllegalArgumentException(message) {
    public enum class Code {
        EMPTY_PLAN,
        TOO_MANY_OPERATIONS,
        DUPLICATE_OPERATION,
        TOO_MANY_PACKAGES,
        DUPLICATE_PACKAGE,
        MISSING_DEPENDENCY,
        DEPENDENCY_CYCLE,
        OPERATION_CONFLICT,
        AUTHORITY_SCOPE_MISMATCH,
    }

    private companion object {
        private const val serialVersionUID = 1L
    }
}
