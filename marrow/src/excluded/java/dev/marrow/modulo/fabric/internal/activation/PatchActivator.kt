package dev.marrow.modulo.fabric.internal.activation

import dev.marrow.weave.engine.PatchRuntime
import dev.marrow.weave.engine.PreparedActivation
import java.lang.invoke.MethodHandle

/** Activates a prepared patch against the runtime with the given method handles. */
internal fun interface PatchActivator {
    /**
     * Handles are passed as a map keyed by string alongside the prepared activation.
     */
    fun activate(
        runtime: PatchRuntime,
        prepared: PreparedActivation,
        handlers: Map<String, MethodHandle>,
        )
}
