/*
 * Binds a configuration channel to the listener that owns it and creates transports for the
 * "proxy" and "server" authorities that emit through that channel. After supersede, liveChannel
 * returns null for every caller.
 */
package dev.marrow.modulo.fabric.internal.runtime

import dev.marrow.modulo.fabric.internal.engine.EngineTransport

/** An entry owner and the channel safe to send through it until it is superseded. */
internal class ConfigurationEntry(
    private val listener: Any,
    private val channel: ConfigurationEntryChannel,
) {
    /**
     * Volatile, so a supersede on one thread is seen by liveChannel on another.
     */
    @Volatile private var superseded = false

    /** Owner test by identity, not equality. */
    fun owns(candidate: Any): Boolean = listener === candidate

    fun supersede() {
        superseded = true
    }

    fun liveChannel(): ConfigurationEntryChannel? = if (superseded) null else channel

    /**
     * Proxy and server transports differ only in their authority label and in which channel send
     * method they emit through.
     */
    fun proxyTransport(disconnect: (String) -> Unit): EngineTransport =
        ConfigurationEntryTransport(
            entry = this,
            authority = "proxy",
            emit = ConfigurationEntryChannel::sendProxyFrame,
            disconnectOwner = disconnect,
        )

    fun serverTransport(disconnect: (String) -> Unit): EngineTransport =
        ConfigurationEntryTransport(
            entry = this,
            authority = "server",
            emit = ConfigurationEntryChannel::sendServerFrame,
            disconnectOwner = disconnect,
        )
}
