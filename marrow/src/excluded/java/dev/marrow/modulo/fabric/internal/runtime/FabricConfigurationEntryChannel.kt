/*
 * Adapts one Fabric PacketSender to ConfigurationEntryChannel, wrapping frames or the channel
 * registration in payloads before sending.
 */
package dev.marrow.modulo.fabric.internal.runtime

import net.fabricmc.fabric.api.networking.v1.PacketSender
import net.fabricmc.fabric.impl.networking.RegistrationPayload
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

internal class FabricConfigurationEntryChannel(
    private val sender: PacketSender,
) : ConfigurationEntryChannel {
    override fun sendNetworkFrame(frame: ByteArray) = send(ModuloNetworkPayload(frame))

    override fun sendBackendFrame(frame: ByteArray) = send(ModuloBackendPayload(frame))

    /**
     * Sends a REGISTER registration listing the advertised modulo authority channels.
     */
    override fun advertiseAuthorityChannels() = send(
        RegistrationPayload(RegistrationPayload.REGISTER, ModuloAuthorityChannels.ADVERTISED),
    )

    private fun send(payload: CustomPacketPayload) {
        sender.sendPacket(payload)
    }
}
