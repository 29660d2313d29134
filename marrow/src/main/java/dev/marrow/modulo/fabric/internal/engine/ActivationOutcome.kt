package dev.marrow.modulo.fabric.internal.engine

/** Result of applying an offer to the client engines. */
internal sealed interface ActivationOutcome {
    /** Content/delta stages committed. */
    data class Active(
        /** IDs loaded into the live content engine. */
        val loaded: List<String>,
        /** IDs purged from the live content engine during the atomic replacement. */
        val unloaded: List<String>,
        /** IDs retained independently of the removed server generation. */
        val retained: List<String>,
        /** Total artifacts accepted by the stage. */
        val packageCount: Int,
        /** Whether resource packs were reloaded. */
        val packsReloaded: Boolean,
        /** Package names loaded. */
        val packsIn: List<String> = emptyList(),
        /** Package names purged. */
        val packsOut: List<String> = emptyList(),
        /** Activation duration in nanoseconds, or 0 when not measured. */
        val durationNanos: Long = 0L,
    ) : ActivationOutcome

    /** The staged generation was rejected. */
    data class Failed(val diagnostic: String) : ActivationOutcome
}
