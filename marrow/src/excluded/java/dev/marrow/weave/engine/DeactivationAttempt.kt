package dev.marrow.weave.engine

/** Deactivation result plus any failure raised during cleanup. */
public data class DeactivationAttempt internal constructor(
    public val result: PatchRuntime.DeactivationResult,
    public val cleanupFailure: Throwable?,
)
