package dev.marrow.modulo.fabric.internal.runtime

import dev.marrow.modulo.fabric.internal.channel.ClientPlayFrameSink
import net.fabricmc.fabric.api.networking.v1.PacketSender
import net.fabricmc.fabric.impl.networking.RegistrationPayload
import org.slf4j.Logger
import org.slf4j.LoggerFactory

private val logger: Logger = LoggerFactory.getLogger("modulo")

/** Registers both authority lanes with the peer through [sender]. */
fun advertisePlayAuthorities(sender: PacketSender) {
    // One REGISTER payload carries both identifiers from ModuloAuthorityChannels.ADVERTISED, so
    // the peer learns both lanes from a single packet.
    sender.sendPacket(RegistrationPayload(RegistrationPayload.REGISTER, ModuloAuthorityChannels.ADVERTISED))
    logger.debug("Advertised modulo wires before queued play traffic")
}

/**
 * Adapts the client-play sink to the entry's live channel. The channel is looked up for every frame;
 * a superseded entry fails instead of sending.
 */
fun configLaneSink(entry: ConfigurationEntry): ClientPlayFrameSink = ClientPlayFrameSink { frame ->
    val channel = entry.liveChannel() ?: throw IllegalStateException("modulo configuration entry is superseded")
    // The channel is looked up per frame and never kept across frames.
    channel.sendProxyFrame(frame)
}

private const val PROXY_ADMISSION_MILLIS = 1500L
