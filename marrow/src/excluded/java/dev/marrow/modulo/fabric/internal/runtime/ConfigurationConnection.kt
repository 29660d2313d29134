package dev.marrow.modulo.fabric.internal.runtime

import dev.marrow.modulo.fabric.internal.trust.EndpointIdentity
import net.minecraft.network.Connection
import net.minecraft.network.chat.Component

/** One live client configuration connection and its endpoint identity. */
internal class ConfigurationConnection(
    val connection: Connection,
    val endpoint: EndpointIdentity,
    /** Whether the endpoint was trusted in pre-flight. */
    val preflightTrusted: Boolean,
) {
    /** Disconnects [connection] with the given reason. */
    val disconnect: (String) -> Unit = { reason ->
        connection.disconnect(Component.literal(reason))
    }
}
