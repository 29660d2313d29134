package dev.marrow.modulo.fabric.internal.activation

import dev.marrow.weave.PatchOperation
import dev.marrow.weave.engine.PatchRuntime

/** Deactivates the patches held under one authority scope. */
internal fun interface PatchDeactivator {
    /**
     * Its result has the type that ProfileBacking.patchDeactivation holds.
     */
    fun deactivate(runtime: PatchRuntime, authority: PatchOperation.AuthorityScope):
            PatchRuntime.DeactivationResult
}
