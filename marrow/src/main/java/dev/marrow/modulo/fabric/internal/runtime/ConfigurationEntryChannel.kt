package dev.marrow.modulo.fabric.internal.runtime

/** Outbound authority lanes of one configuration entry. */
interface ConfigurationEntryChannel {
    /** Sends one frame on the modulo:proxy lane. */
    fun sendProxyFrame(frame: ByteArray)

    /** Sends one frame on the modulo:server lane. */
    fun sendServerFrame(frame: ByteArray)

    /** Registers both authority lanes with the peer. */
    fun advertiseAuthorityChannels()
}
