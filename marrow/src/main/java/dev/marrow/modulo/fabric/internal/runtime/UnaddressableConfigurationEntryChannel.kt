package dev.marrow.modulo.fabric.internal.runtime

/**
 * A configuration entry channel without a Fabric sender: every send fails with [diagnostic].
 */
internal class UnaddressableConfigurationEntryChannel(
    private val diagnostic: String,
) : ConfigurationEntryChannel {
    /**
     * Every operation throws IllegalStateException through refuse(), so nothing is ever sent.
     */
    override fun sendProxyFrame(frame: ByteArray): Unit = refuse()

    override fun sendServerFrame(frame: ByteArray): Unit = refuse()

    override fun advertiseAuthorityChannels(): Unit = refuse()

    private fun refuse(): Nothing =
        error("modulo configuration entry has no Fabric sender: $diagnostic")
}
