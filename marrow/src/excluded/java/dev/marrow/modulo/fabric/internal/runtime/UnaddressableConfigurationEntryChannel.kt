package dev.marrow.modulo.fabric.internal.runtime

// Configuration entry channel without a sender; every send is refused with
// the given diagnostic.
internal class UnaddressableConfigurationEntryChannel(
  private val diagnostic: String,
) : ConfigurationEntryChannel {
  override fun sendNetworkFrame(frame: ByteArray) = refuse()

  override fun sendBackendFrame(frame: ByteArray) = refuse()

  override fun advertiseAuthorityChannels() = refuse()

  /**
   * Always throws IllegalStateException, so the sends never return normally.
   */
  private fun refuse(): Nothing =
    error("modulo configuration entry has no Fabric sender: $diagnostic")
}
