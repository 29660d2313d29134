/*
 * Classifies a server list entry from the protocol number it advertises and rewrites the entry's
 * version label, protocol and status to match. It always passes the status to ClientTrust first.
 */
package dev.marrow.modulo.fabric.internal.platform

import dev.marrow.modulo.fabric.internal.trust.ClientTrust
import dev.marrow.modulo.protocol.client.StatusSentinel
import net.minecraft.client.Minecraft
import net.minecraft.client.multiplayer.ServerData
import net.minecraft.network.chat.Component

internal object ModuloStatusCompatibility {

    @JvmStatic
    fun apply(data: ServerData, advertisedProtocol: Int): Result {
        // Trust observation runs for every entry, including entries that turn out not to be
        // modulo.
        ClientTrust.observeStatus(Minecraft.getInstance(), data, advertisedProtocol)
        return StatusSentinel.decode(advertisedProtocol)
            .let { decoded ->
                if (decoded == null || decoded.minecraftProtocol != 776) {
                    Result.NOT_MODULO
                } else if (
                    decoded.wireMajor != 0 ||
                    decoded.wireRevision != 7
                ) {
                    data.protocol = advertisedProtocol
                    // Labelled as modulo, but the advertised protocol is kept
                    // so the entry shows as incompatible.
                    data.version = Component.literal("modulo")
                    Result.INCOMPATIBLE
                } else {
                    // Only wire 0.7 is a full match. In that case the protocol becomes the decoded
                    // Minecraft value and the status text gets a modulo prefix.
                    data.protocol = decoded.minecraftProtocol
                    data.version = Component.literal("modulo")
                    data.status = Component.literal("modulo · ").append(data.status)
                    Result.COMPATIBLE
                }
            }
    }

    internal enum class Result {
        NOT_MODULO,
        INCOMPATIBLE,
        COMPATIBLE
    }
}
