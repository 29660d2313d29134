package dev.marrow.modulo.protocol.internal.configuration

/** Receives sanitized timing; never sees keys, manifests, challenges, or blob bytes. */
fun interface ConfigurationTimingSink {
    fun record(sample: ConfigurationTimingSample)

    companion object {
        // Discards samples; the tracker uses it when no sink is given.
        val NOOP = ConfigurationTimingSink { }
    }
}
