@file:JvmName("ConfigurationEntryKt")

package dev.marrow.modulo.fabric.internal.runtime

import net.fabricmc.fabric.api.networking.v1.PacketSender
import net.fabricmc.fabric.impl.networking.client.ClientNetworkingImpl
import net.minecraft.client.multiplayer.ClientConfigurationPacketListenerImpl
import org.slf4j.Logger
import org.slf4j.LoggerFactory

internal val logger: Logger = LoggerFactory.getLogger("modulo")

/**
 * Capture the channels of [listener]'s configuration connection through its Fabric network addon.
 *
 * When no addon can be resolved, the failure is logged with its diagnostic and an unaddressable
 * channel carrying that diagnostic is returned instead.
 */
internal fun captureConfigurationEntryChannel(listener: ClientConfigurationPacketListenerImpl): ConfigurationEntryChannel {
    // A throwing lookup, a null addon and a non-PacketSender addon all end here as a null sender.
    val resolved = runCatching { ClientNetworkingImpl.getAddon(listener) as PacketSender? }
    val sender = resolved.getOrNull()
    if (sender == null) {
        val failure = resolved.exceptionOrNull()
        // Prefers the exception message, then its class name, and uses a fixed text when the addon
        // was simply null.
        val diagnostic =
            failure?.let { it.message ?: it::class.java.name } ?: "the packet listener carries no Fabric network addon"
        logger.warn(
            "No Fabric configuration addon on the packet listener at INIT; modulo will not negotiate " +
                "on this connection: {}",
            diagnostic,
        )
        // Returns a channel instead of throwing, so the connection continues without modulo
        // negotiation.
        return UnaddressableConfigurationEntryChannel(diagnostic)
    }
    return FabricConfigurationEntryChannel(sender)
}
