/*
 * Derives a normalized logical endpoint from a server entry's address string, and stores or
 * compares it only on entries that implement ModuloServerData. Trust is tied to the address, so
 * after the address changes isTrusted returns false until trust is called again. Entries of any
 * other type are never trusted.
 */
package dev.marrow.modulo.fabric.internal.trust

import dev.marrow.modulo.fabric.internal.platform.ModuloServerData
import net.minecraft.client.multiplayer.ServerData
import net.minecraft.client.multiplayer.ServerList
import net.minecraft.client.multiplayer.resolver.ServerAddress

/**
 * Tracks which logical endpoint a server entry has been trusted for, stored on entries
 * that implement [ModuloServerData].
 */
object ServerDataTrust {
    const val NBT_KEY = "moduloTrustedEndpoint"

    /**
     * Omits the default port 25565 and brackets hosts containing ':', so host ::1 with port 25566
     * becomes [::1]:25566. Any parse failure falls back to the raw ip string.
     */
    fun displayHost(data: ServerData): String =
        runCatching {
                val address = ServerAddress.parseString(data.ip)
                val host = address.host
                when {
                    address.port == 25565 -> host
                    host.contains(':') -> "[$host]:${address.port}"
                    else -> "$host:${address.port}"
                }
            }
            .getOrDefault(data.ip)

    /**
     * Returns null when the ip string cannot be parsed, and trust and isTrusted both treat that as
     * untrusted.
     */
    fun logicalEndpoint(data: ServerData): String? =
        runCatching {
                val address = ServerAddress.parseString(data.ip)
                logicalEndpoint(address.host, address.port)
            }
            .getOrNull()

    fun logicalEndpoint(host: String, port: Int): String =
        EndpointIdentity.normalizeLogical(host, port)

    fun isTrusted(data: ServerData): Boolean =
        logicalEndpoint(data)?.let { it == (data as? ModuloServerData)?.moduloTrustedEndpoint() } ?: false

    fun trust(data: ServerData): Boolean {
        val endpoint = logicalEndpoint(data) ?: return false
        val entry = data as? ModuloServerData ?: return false
        entry.setModuloTrustedEndpoint(endpoint)
        return true
    }

    fun hasModuloStatus(data: ServerData): Boolean =
        (data as? ModuloServerData)?.moduloStatus() == true

    /**
     * Compares by reference, so an equal copy of a saved entry does not count.
     */
    fun isSavedEntry(servers: ServerList, data: ServerData): Boolean =
        (0..<servers.size()).any { servers[it] === data }
}
