/*
 * Reads a server's advertised protocol number as a possible modulo sentinel and rewrites the
 * server list entry to match. The modulo flag is cleared first, so an entry that no longer
 * advertises modulo loses it. Only wire version 0.4 is shown as compatible.
 */
package dev.marrow.modulo.fabric.internal.platform

import dev.marrow.modulo.protocol.client.StatusSentinel
import net.minecraft.client.multiplayer.ServerData
import net.minecraft.network.chat.Component

internal object ModuloStatusCompatibility {
    @JvmStatic
    fun apply(data: ServerData, advertisedProtocol: Int): Result {
        (data as ModuloServerData).setModuloStatus(false)
        val advertisement = StatusSentinel.decode(advertisedProtocol) ?: return Result.NOT_MODULO
        // A sentinel that decodes to any other Minecraft protocol counts as not modulo, and the
        // flag stays false.
        if (advertisement.minecraftProtocol != 776) return Result.NOT_MODULO

        // A modulo server; only a matching wire version is shown with the real Minecraft protocol.
        (data as ModuloServerData).setModuloStatus(true)
        if (advertisement.wireMajor == 0 && advertisement.wireRevision == 4) {
            data.protocol = advertisement.minecraftProtocol
            data.version = Component.literal("modulo")
            data.status = Component.literal("modulo · ").append(data.status)
            return Result.COMPATIBLE
        }

        // An incompatible modulo server keeps the raw advertised value as its protocol.
        data.protocol = advertisedProtocol
        data.version = Component.literal("modulo")
        return Result.INCOMPATIBLE
    }

    enum class Result { NOT_MODULO, INCOMPATIBLE, COMPATIBLE }
}
