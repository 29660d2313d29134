/*
 * Bundles the vanilla connection, the normalized endpoint, and the optional server data and parent
 * screen captured for one negotiation.
 */
package dev.marrow.modulo.fabric.internal.runtime

import dev.marrow.modulo.fabric.internal.trust.EndpointIdentity
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.multiplayer.ServerData
import net.minecraft.network.Connection
import net.minecraft.network.chat.Component

/** Vanilla connection facts captured for a configuration-phase negotiation. */
internal class ConfigurationConnection(
    val connection: Connection,
    val endpoint: EndpointIdentity,
    val serverData: ServerData?,
    val parentScreen: Screen?,
) {
    /**
     * Wraps the reason as a literal text component, so the disconnect can be passed around as a
     * plain function of a string.
     */
    val disconnect: (String) -> Unit = { reason -> connection.disconnect(Component.literal(reason)) }
}
