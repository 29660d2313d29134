package dev.marrow.modulo.fabric.internal.runtime

/**
 * The configuration-connection channels modulo's engine-facing transports send through.
 *
 * [ConfigurationEntry] withholds them once their connection has been superseded.
 */
internal interface ConfigurationEntryChannel {
    /**
     * An IllegalStateException from here is treated as a dropped frame by
     * ConfigurationEntryTransport.
     */
    fun sendNetworkFrame(frame: ByteArray)

    fun sendBackendFrame(frame: ByteArray)

    fun advertiseAuthorityChannels()
}
