/*
 * Derives the endpoint identity for a configuration-phase connection from the listener's private
 * fields, read through CommonListenerFields. The address entered in ServerData is preferred. The
 * resolved remote IP is used when there is no server data or the entry is blank, and the remote
 * port fills in a missing port.
 */
@file:JvmName("ConfigurationConnectionKt")

package dev.marrow.modulo.fabric.internal.runtime

import dev.marrow.modulo.fabric.internal.trust.EndpointIdentity
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.multiplayer.ClientConfigurationPacketListenerImpl
import net.minecraft.client.multiplayer.ServerData
import net.minecraft.network.Connection
import org.slf4j.LoggerFactory
import java.net.InetSocketAddress
import java.net.URI


/** Reads vanilla's endpoint facts; returns null if the remote address is missing or the endpoint is invalid. */
internal fun configurationConnectionOrNull(listener: ClientConfigurationPacketListenerImpl): ConfigurationConnection? {
    val connection = CommonListenerFields.connection.get(listener) as Connection
    // A remote address that is not an InetSocketAddress means no negotiation.
    val remote = connection.remoteAddress as? InetSocketAddress ?: return null
    // Null when the socket address is unresolved.
    val address = remote.address ?: return null
    val serverData = CommonListenerFields.serverData.get(listener) as ServerData?
    val configured = serverData?.ip?.takeIf { it.isNotBlank() } ?: address.hostAddress
    val (host, port) = configured.parseServerAddress(remote.port)
    val parentScreen = CommonListenerFields.postDisconnectScreen.get(listener) as Screen?
    return try {
        // normalize may throw for an unusable host or port; that is logged and turned into null,
        // which rejects the negotiation.
        ConfigurationConnection(
            connection = connection,
            endpoint = EndpointIdentity.normalize(host, port, address),
            serverData = serverData,
            parentScreen = parentScreen,
        )
    } catch (failure: RuntimeException) {
        logger.warn("Rejecting modulo negotiation for an invalid endpoint: {}", failure.message)
        null
    }
}

/**
 * Parses as a URI with a made-up scheme so the host and port split correctly, including bracketed
 * IPv6. For example, "host:25570" gives ("host", 25570), while "host" has port -1 and takes
 * fallbackPort.
 */
private fun String.parseServerAddress(fallbackPort: Int): Pair<String, Int> {
    val trimmed = trim()
    try {
        val uri = URI("minecraft://$trimmed")
        // A string that is not a valid server authority leaves host null, which sends parsing to
        // the manual fallback.
        val host = requireNotNull(uri.host) { "Missing host" }
        return host to uri.port.takeIf { it >= 0 }.let { it ?: fallbackPort }
    } catch (_: Exception) {
        val separator = trimmed.lastIndexOf(':')
        // Splitting happens only on a single colon that is not at the start. For example, "::1"
        // has its first colon at 0 and its last at 1, so it keeps the whole string with
        // fallbackPort.
        if (separator <= 0 || trimmed.indexOf(':') != separator) return trimmed to fallbackPort
        // A non-numeric port suffix keeps the whole string, colon included, as the host.
        val port = trimmed.substring(separator + 1).toIntOrNull() ?: return trimmed to fallbackPort
        return trimmed.substring(0, separator) to port
    }
}
