/*
 * Implements the entry channel over one Fabric PacketSender, wrapping each frame as a modulo:proxy
 * or modulo:server payload and advertising both lanes with a REGISTER payload.
 */
package dev.marrow.modulo.fabric.internal.runtime

import net.fabricmc.fabric.api.networking.v1.PacketSender
import net.fabricmc.fabric.impl.networking.RegistrationPayload
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/** Sends the configuration lanes of one entry through its [PacketSender]. */
class FabricConfigurationEntryChannel(private val sender: PacketSender) : ConfigurationEntryChannel {
    /**
     * The payload constructor rejects frames over 30719 bytes before anything is sent.
     */
    override fun sendProxyFrame(frame: ByteArray) = send(ModuloProxyPayload(frame))

    override fun sendServerFrame(frame: ByteArray) = send(ModuloServerPayload(frame))

    override fun advertiseAuthorityChannels() =
        send(RegistrationPayload(RegistrationPayload.REGISTER, ModuloAuthorityChannels.ADVERTISED))

    private fun send(payload: CustomPacketPayload) {
        sender.sendPacket(payload)
    }
}
