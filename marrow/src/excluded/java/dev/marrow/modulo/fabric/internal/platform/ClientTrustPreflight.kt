package dev.marrow.modulo.fabric.internal.platform

import dev.marrow.modulo.fabric.internal.trust.ServerDataTrust
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.screens.ConnectScreen
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen
import net.minecraft.client.multiplayer.ServerData
import net.minecraft.client.multiplayer.ServerStatusPinger
import net.minecraft.client.multiplayer.TransferState
import net.minecraft.client.multiplayer.resolver.ServerAddress
import net.minecraft.server.network.EventLoopGroupHolder
import java.net.UnknownHostException
import java.util.Collections
import java.util.IdentityHashMap

/**
 * Client-side trust preflight for server connects, including the Quick Play target.
 */
object ClientTrustPreflight {
    private val lock = Any()
    /**
     * Keyed by identity, not equals, so two ServerData entries with the same address are tracked
     * as separate preflights.
     */
    private val pending = IdentityHashMap<ServerData, Pending>()
    private val bypass: MutableSet<ServerData> = Collections.newSetFromMap(IdentityHashMap())
    private lateinit var minecraft: Minecraft
    private var quickPlayEndpoint: String? = null

    fun initialize(client: Minecraft) {
        minecraft = client
        ClientTickEvents.END_CLIENT_TICK.register { tick() }
    }

    @JvmStatic
    fun setQuickPlayTarget(value: String?) {
        // Stores the logical endpoint of the Quick Play target, or null when it cannot be parsed.
        quickPlayEndpoint = value?.let { raw ->
            runCatching {
                val address = ServerAddress.parseString(raw)
                ServerDataTrust.logicalEndpoint(address.host, address.port)
            }.getOrNull()
        }
    }

    /**
     * Intercepts a connect attempt. Returns true when the connect is deferred until the status
     * ping has completed, false when the connect may proceed now.
     */
    @JvmStatic
    fun intercept(
        parent: Screen,
        client: Minecraft,
        address: ServerAddress,
        data: ServerData,
        quickPlay: Boolean,
        transfer: TransferState?,
    ): Boolean = synchronized(lock) {
        // One invocation only: the trust accept path re-enters ConnectScreen and must not restart
        // the status ping or preflight.
        if (bypass.remove(data)) return@synchronized false
        // A repeated connect for the same entry while its ping is in flight stays deferred and
        // does not start a second pinger.
        if (pending.containsKey(data)) return@synchronized true
        (data as ModuloServerData).setModuloStatus(false)

        val pinger = ServerStatusPinger()
        pending[data] = Pending(parent, address, data, quickPlay, transfer, pinger)
        // Ping off the client thread; a failed ping still completes the preflight.
        @Suppress("BlockingMethodInNonBlockingContext") Thread.startVirtualThread {
            try {
                // The failure callback and both catch blocks all end in complete; complete runs
                // its body only once per pending entry.
                pinger.pingServer(data, {}, { complete(data) }, EventLoopGroupHolder.remote(client.options.useNativeTransport()))
            } catch (_: UnknownHostException) {
                complete(data)
            } catch (_: RuntimeException) {
                complete(data)
            }
        }
        true
    }

    /** Completes a pending preflight whose status ping failed. */
    @JvmStatic
    fun pingFailed(data: ServerData) {
        synchronized(lock) {
            // complete checks again under the lock, so an entry that was already completed some
            // other way is ignored.
            if (!pending.containsKey(data)) return
        }
        complete(data)
    }

    private fun tick() {
        // Take a snapshot under the lock and tick outside it, because a pinger callback that calls
        // complete takes the lock itself.
        val pingers = synchronized(lock) { pending.values.map(Pending::pinger) }
        pingers.forEach(ServerStatusPinger::tick)
    }

    private fun complete(data: ServerData) {
        // Removing the entry or returning here makes each intercepted connect decide at most once,
        // even if several failure paths fire.
        val request = synchronized(lock) { pending.remove(data) } ?: return
        // Close the pinger's connections before deciding on the client thread.
        request.pinger.removeAll()
        minecraft.execute { decide(request) }
    }

    private fun decide(request: Pending) {
        if (!ServerDataTrust.hasModuloStatus(request.data)) {
            connect(request); return
        }
        val quickPlayTrust = request.quickPlay && ServerDataTrust.logicalEndpoint(request.data) == quickPlayEndpoint
        if (quickPlayTrust || ServerDataTrust.isTrusted(request.data)) {
            (request.data as ModuloServerData).trustForNextConnection()
            connect(request); return
        }

        MinecraftServerTrustScreen.preConnect(minecraft, request.parent, request.data) {
            // Trust is persisted only for entries saved in the multiplayer server list.
            (request.parent as? JoinMultiplayerScreen)?.servers?.let { list ->
                if (ServerDataTrust.isSavedEntry(list, request.data)) {
                    // When persisting trust fails, this throws before the list is saved or the
                    // connection starts.
                    check(ServerDataTrust.trust(request.data)) { "Server address cannot be trusted" }
                    list.save()
                }
            }
            (request.data as ModuloServerData).trustForNextConnection()
            connect(request)
        }
    }

    private fun connect(request: Pending) {
        // Mark the entry before reconnecting, so the nested intercept call consumes the mark and
        // returns false.
        synchronized(lock) { bypass.add(request.data) }
        ConnectScreen.startConnecting(request.parent, minecraft, request.address, request.data, request.quickPlay, request.transfer)
    }

    private data class Pending(
        val parent: Screen, val address: ServerAddress, val data: ServerData,
        val quickPlay: Boolean, val transfer: TransferState?, val pinger: ServerStatusPinger,
    )
}
