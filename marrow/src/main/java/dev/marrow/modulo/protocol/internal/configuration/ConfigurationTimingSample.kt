package dev.marrow.modulo.protocol.internal.configuration

/** Durations for one configuration attempt, measured by one monotonic clock. */
data class ConfigurationTimingSample(val nanos: LongArray) {
    init {
        // One slot per phase, read by ordinal, so every phase lookup stays in bounds.
        require(nanos.size == ConfigurationTimingPhase.entries.size)
    }

    /** Monotonic duration spent in [phase]. */
    fun nanos(phase: ConfigurationTimingPhase): Long = nanos[phase.ordinal]
}
