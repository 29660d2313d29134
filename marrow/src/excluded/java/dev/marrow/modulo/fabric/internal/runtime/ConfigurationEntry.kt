package dev.marrow.modulo.fabric.internal.runtime

import dev.marrow.modulo.fabric.internal.engine.EngineTransport

/**
 * One live client configuration connection's transport brokering and invalidation.
 *
 * Every send checks that this entry has not been superseded, so a listener that has expired can
 * never emit through the channel captured while it was alive.
 */
internal class ConfigurationEntry(
    private val listener: Any,
    private val channel: ConfigurationEntryChannel,
) {
    // Set by supersede() and read by transports that may run on other threads.
    @Volatile
    private var superseded = false

    /** Whether [candidate] is the listener this entry captured its channels from. */
    fun owns(candidate: Any): Boolean = listener === candidate

    /** Invalidate every transport this entry brokered. Its channels are never used again. */
    fun supersede() {
        // One-way: nothing clears the flag, so a superseded entry stays dead.
        superseded = true
    }

    /** The sealed channel set, or `null` once this entry's connection has been superseded. */
    fun liveChannel(): ConfigurationEntryChannel? = if (superseded) null else channel

    /**
     * The transport asks this entry for its channel on every send instead of holding the channel,
     * so supersede() also silences transports created earlier.
     */
    fun networkTransport(disconnect: (String) -> Unit): EngineTransport =
        ConfigurationEntryTransport(this, "NETWORK", ConfigurationEntryChannel::sendNetworkFrame, disconnect)

    fun backendTransport(disconnect: (String) -> Unit): EngineTransport =
        ConfigurationEntryTransport(this, "BACKEND", ConfigurationEntryChannel::sendBackendFrame, disconnect)
}
