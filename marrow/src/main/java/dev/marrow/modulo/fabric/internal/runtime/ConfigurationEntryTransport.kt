package dev.marrow.modulo.fabric.internal.runtime

import dev.marrow.modulo.fabric.internal.engine.EngineTransport

/**
 * One of an entry's outbound transports.
 *
 * Binary frames are sent only while the entry is live; once it is superseded, a late frame is
 * dropped at this boundary. Disconnect always goes to the owner.
 */
internal class ConfigurationEntryTransport(
    private val entry: ConfigurationEntry,
    private val authority: String,
    private val emit: ConfigurationEntryChannel.(ByteArray) -> Unit,
    private val disconnectOwner: (String) -> Unit,
) : EngineTransport {
    override fun send(frame: ByteArray) {
        // Liveness is read once per send; a supersede after this check does not stop this frame.
        val channel = entry.liveChannel()
        if (channel == null) {
            logger.debug("Dropped a modulo {} frame from a superseded configuration entry", authority)
            return
        }
        try {
            channel.emit(frame)
        } catch (failure: IllegalStateException) {
            logger.debug("Dropped a modulo {} frame: {}", authority, failure.message)
        } catch (failure: RuntimeException) {
            logger.warn("Could not send a modulo {} frame", authority, failure)
        }
    }

    /**
     * No liveness check here, so a superseded transport can still disconnect its owner.
     */
    override fun disconnect(reason: String) = disconnectOwner(reason)
}
