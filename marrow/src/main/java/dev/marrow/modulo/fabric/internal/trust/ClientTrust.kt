/*
 * Decides, per saved server entry, whether the client may join a Modulo endpoint, and persists
 * that decision and an endpoint kind marker on the entry, which must be a ModuloServerData. Both
 * values are bound to the normalized endpoint of the entry's address, so they stop counting once
 * the address changes. A connection passes through up to three checks: onConnect before the
 * connect screen, beforeLogin on the connecting thread (which may probe with a status ping), and
 * Gate at handshake time. Prompts always run on the client thread through minecraft.execute.
 * Blocking callers wait on a CompletableFuture that the prompt callback completes. The volatile
 * quick-play endpoint is the only state shared across all of them.
 */
package dev.marrow.modulo.fabric.internal.trust

import dev.marrow.modulo.fabric.internal.platform.MinecraftServerTrustScreen
import dev.marrow.modulo.fabric.internal.platform.ModuloServerData
import dev.marrow.modulo.protocol.client.StatusSentinel

import java.net.InetSocketAddress
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionStage
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

import net.minecraft.client.Minecraft
import net.minecraft.client.gui.screens.ConnectScreen
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.gui.screens.TitleScreen
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen
import net.minecraft.client.multiplayer.ServerData
import net.minecraft.client.multiplayer.ServerList
import net.minecraft.client.multiplayer.TransferState
import net.minecraft.client.multiplayer.resolver.ServerAddress
import net.minecraft.nbt.CompoundTag
import net.minecraft.network.Connection
import net.minecraft.network.DisconnectionDetails
import net.minecraft.network.protocol.PacketFlow
import net.minecraft.network.protocol.ping.ClientboundPongResponsePacket
import net.minecraft.network.protocol.status.ClientStatusPacketListener
import net.minecraft.network.protocol.status.ClientboundStatusResponsePacket
import net.minecraft.network.protocol.status.ServerboundStatusRequestPacket
import net.minecraft.server.network.EventLoopGroupHolder

import org.slf4j.LoggerFactory

/**
 * Client-side trust handling for Modulo servers.
 *
 * - **the prompt**: connecting to a Modulo endpoint that is not yet trusted asks the player,
 *   naming the host; accepting persists the endpoint on the saved server entry;
 * - **consent reachability** ([Gate]): an untrusted endpoint reached during the handshake
 *   disconnects and asks again, reconnecting on accept;
 * - **the wire marker** ([observeStatus]): the [StatusSentinel] protocol embed read from the
 *   status ping decides whether an endpoint is Modulo or vanilla;
 * - **quick-play exemption**: a quick-play launch target counts as trusted for this launch.
 */
object ClientTrust {

    /** Normalized quick-play launch target; treated as trusted whenever it matches. */
    @Volatile
    private var quickPlayEndpoint: String? = null

    /** Records the normalized endpoint of the quick-play target, or null when it cannot be parsed. */
    @JvmStatic
    fun setQuickPlayTarget(value: String?) {
        // A target that cannot be parsed becomes null, so no endpoint gets the quick-play
        // exemption.
        quickPlayEndpoint = value?.let { raw ->
            runCatching {
                val address = ServerAddress.parseString(raw)
                EndpointIdentity.normalizeLogical(address.host, address.port)
            }.getOrNull()
        }
    }

    /**
     * Persists the trust decision and the compat marker on the saved-server tag, each only
     * when it belongs to the entry's current endpoint.
     */
    @JvmStatic
    fun writeSaved(data: ServerData, tag: CompoundTag) {
        // Nothing is written when the address cannot be normalized. Values recorded for an older
        // address are dropped at the next save, because they no longer match.
        val endpoint = endpoint(data) ?: return
        val modulo = modulo(data)
        if (modulo.moduloTrustedEndpoint() == endpoint) {
            tag.putString("moduloTrustedEndpoint", endpoint)
        }
        modulo.moduloCompat()?.let {
            if (modulo.moduloCompatEndpoint() == endpoint) {
                tag.putString("moduloCompat", it)
            }
        }
    }

    /** Restores the persisted trust decision and compat marker; the marker is bound to the current endpoint. */
    @JvmStatic
    fun readSaved(data: ServerData, tag: CompoundTag) {
        val modulo = modulo(data)
        // An absent key gives null, which clears any in-memory trust.
        modulo.setModuloTrustedEndpoint(tag.getString("moduloTrustedEndpoint").orElse(null))
        val compat = tag.getString("moduloCompat").orElse(null)
        // The marker is bound to the address at load time, so marker() honours it only while the
        // address stays the same.
        modulo.setModuloCompat(
            if (compat == null) null else endpoint(data),
            compat,
        )
    }

    // ---- wire marker ---------------------------------------------------------------------------

    /** Records the compat marker derived from the protocol advertised in a status ping. */
    fun observeStatus(client: Minecraft, data: ServerData, advertisedProtocol: Int?) {
        // A null protocol counts as vanilla, not unknown.
        observe(client, data, fromStatus(advertisedProtocol))
    }

    // ---- the prompt ----------------------------------------------------------------------------

    /**
     * Defers a connection to an untrusted Modulo endpoint to the trust prompt, reconnecting on
     * accept. Returns true when the connection was deferred.
     */
    @JvmStatic
    fun onConnect(
        minecraft: Minecraft,
        parent: Screen,
        address: ServerAddress,
        server: ServerData,
        quickPlay: Boolean,
        transferState: TransferState?,
    ): Boolean {
        // Unknown and vanilla endpoints connect without a prompt here; beforeLogin later probes
        // the unknown ones.
        if (marker(server) == Marker.MODULO && !isTrusted(server)) {
            prompt(minecraft, parent, server) { accepted ->
                if (accepted) {
                    // Consent was already recorded, so this repeated call passes the check and
                    // returns false.
                    ConnectScreen.startConnecting(parent, minecraft, address, server, quickPlay, transferState)
                }
            }
            return true
        }
        return false
    }

    /**
     * Runs before login on the connecting thread: probes an unknown endpoint and, for an
     * untrusted Modulo endpoint, blocks until the player decides. False aborts the login.
     */
    @JvmStatic
    fun beforeLogin(
        minecraft: Minecraft,
        screen: ConnectScreen,
        parent: Screen,
        server: ServerData,
        address: ServerAddress,
        resolved: InetSocketAddress,
        aborted: () -> Boolean,
    ): Boolean {
        if (aborted()) return false
        // A stored marker skips the network probe; only an unknown endpoint costs a status ping.
        var observed = marker(server)
        if (observed == Marker.UNKNOWN) {
            observed = probe(minecraft, address, resolved)
            // A probe that yields UNKNOWN matches the current marker, so observe stores nothing.
            observe(minecraft, server, observed)
        }
        if (aborted()) return false
        // Vanilla endpoints and endpoints still unknown after the probe log in without asking.
        if (observed != Marker.MODULO || isTrusted(server)) return true

        // Bridges the prompt on the client thread and this connecting thread.
        val decision = CompletableFuture<Boolean>()
        minecraft.execute {
            if (aborted()) {
                decision.complete(false)
                return@execute
            }
            prompt(minecraft, parent, server) { accepted ->
                if (accepted) minecraft.gui.setScreen(screen)
                decision.complete(accepted)
            }
        }
        // Blocks the connecting thread until the player decides. A decline, or an abort during the
        // prompt, yields false.
        return decision.join() && !aborted()
    }

    private fun endpoint(data: ServerData): String? = runCatching {
        val parsed = ServerAddress.parseString(data.ip)
        EndpointIdentity.normalizeLogical(parsed.host, parsed.port)
    }.getOrNull()

    /**
     * Builds the host shown in the prompt, for example "play.example.net:25570" stays as is and
     * port 25565 is omitted. IPv6 hosts are bracketed before the port, and an unparseable address
     * is shown raw.
     */
    private fun displayHost(data: ServerData): String = runCatching {
        val parsed = ServerAddress.parseString(data.ip)
        when {
            parsed.port == 25565 -> parsed.host
            parsed.host.contains(':') -> "[${parsed.host}]:${parsed.port}"
            else -> "${parsed.host}:${parsed.port}"
        }
    }.getOrDefault(data.ip)

    private fun isTrusted(data: ServerData): Boolean {
        val endpoint = endpoint(data) ?: return false
        // Trusted when the endpoint equals the quick-play target or the endpoint consented to on
        // this entry.
        return quickPlayEndpoint == endpoint || (data as? ModuloServerData)?.moduloTrustedEndpoint() == endpoint
    }

    /**
     * Returns false when the address cannot be normalized or the entry is not a ModuloServerData.
     */
    private fun recordConsent(data: ServerData): Boolean {
        val endpoint = endpoint(data) ?: return false
        val modulo = data as? ModuloServerData ?: return false
        modulo.setModuloTrustedEndpoint(endpoint)
        // Saved at once, so consent persists without waiting for the server list to be saved.
        ServerList.saveSingleServer(data)
        return true
    }

    /**
     * Throws ClassCastException for any other ServerData, so writeSaved and readSaved require a
     * ModuloServerData.
     */
    private fun modulo(data: ServerData): ModuloServerData = data as ModuloServerData

    private fun marker(data: ServerData): Marker {
        val modulo = data as? ModuloServerData ?: return Marker.UNKNOWN
        val endpoint = endpoint(data) ?: return Marker.UNKNOWN
        // A marker recorded for a different address is treated as unknown.
        if (modulo.moduloCompatEndpoint() != endpoint) return Marker.UNKNOWN
        // Matches the stored string. UNKNOWN stores null, so a missing marker maps back to
        // UNKNOWN.
        return Marker.entries.firstOrNull { it.stored == modulo.moduloCompat() } ?: Marker.UNKNOWN
    }

    /**
     * Any protocol number that StatusSentinel decodes marks a Modulo endpoint; anything else,
     * including null, marks vanilla.
     */
    private fun fromStatus(protocol: Int?): Marker =
        if (protocol != null && StatusSentinel.decode(protocol) != null) Marker.MODULO else Marker.VANILLA

    private fun observe(client: Minecraft, data: ServerData, observed: Marker) {
        val modulo = data as? ModuloServerData ?: return
        val endpoint = endpoint(data) ?: return
        // Skips the write and save when the marker is unchanged.
        if (marker(data) == observed) return
        modulo.setModuloCompat(endpoint, observed.stored)
        // Saving is handed to the client thread because observe also runs from the connecting
        // thread.
        client.execute { ServerList.saveSingleServer(data) }
    }

    private fun prompt(client: Minecraft, parent: Screen, data: ServerData, onDecision: (Boolean) -> Unit) {
        MinecraftServerTrustScreen.prompt(client, parent, displayHost(data)) { accepted ->
            if (accepted) check(recordConsent(data)) { "Server address cannot be trusted" }
            onDecision(accepted)
        }
    }

    private fun probe(minecraft: Minecraft, address: ServerAddress, resolved: InetSocketAddress): Marker {
        // A single deadline covers both steps: if connecting takes 300 ms, the status reply gets
        // about 700 ms of the one-second budget.
        val deadline = System.nanoTime() + STATUS_BUDGET_NANOS
        // Connect and status exchange share one budget; any failure leaves the marker unknown.
        val connection = Connection(PacketFlow.CLIENTBOUND)
        val response = CompletableFuture<Int?>()
        try {
            val future = Connection.connect(
                resolved,
                EventLoopGroupHolder.remote(minecraft.options.useNativeTransport()),
                connection,
            )
            // False from awaitUninterruptibly means the budget ran out; false from isSuccess means
            // the connect failed.
            if (!future.awaitUninterruptibly(remaining(deadline), TimeUnit.NANOSECONDS) || !future.isSuccess) {
                future.cancel(true)
                log.debug("modulo compat probe of {} got no connection within budget; marker left as is", address)
                return Marker.UNKNOWN
            }
            connection.initiateServerboundStatusConnection(address.host, address.port, object : ClientStatusPacketListener {
                override fun handleStatusResponse(packet: ClientboundStatusResponsePacket) {
                    // A status without a version yields null, which fromStatus reads as vanilla.
                    response.complete(packet.status().version().map { it.protocol() }.orElse(null))
                }

                override fun handlePongResponse(packet: ClientboundPongResponsePacket) {
                }

                override fun onDisconnect(details: DisconnectionDetails) {
                    // Makes response.get throw ExecutionException, which the generic catch turns
                    // into UNKNOWN.
                    response.completeExceptionally(IllegalStateException(details.reason().string))
                }

                override fun isAcceptingMessages() = connection.isConnected
            })
            // Sent after the connection has been switched to the status protocol.
            connection.send(ServerboundStatusRequestPacket.INSTANCE)
            return fromStatus(response.get(remaining(deadline), TimeUnit.NANOSECONDS))
        } catch (_: TimeoutException) {
            log.debug("modulo compat probe of {} got no status within budget; marker left as is", address)
            return Marker.UNKNOWN
        } catch (e: Exception) {
            log.debug("modulo compat probe of {} failed ({}); marker left as is", address, e.toString())
            return Marker.UNKNOWN
        } finally {
            // Closes the probe connection on every return path, success included.
            if (connection.isConnected) connection.disconnect(ConnectScreen.ABORT_CONNECTION)
        }
    }

    /**
     * Clamps to one nanosecond so an expired deadline never passes a zero or negative timeout.
     */
    private fun remaining(deadline: Long): Long =
        (deadline - System.nanoTime()).coerceAtLeast(1L)

    /**
     * Result of Gate.evaluate: whether the handshake may continue, plus a human-readable
     * diagnostic.
     */
    data class Outcome(val accepted: Boolean, val diagnostic: String)

    /**
     * Handshake-time check: a trusted endpoint passes; otherwise the connection is dropped and
     * the player is asked, reconnecting on accept.
     */
    class Gate(
        private val minecraft: Minecraft,
        private val connection: Connection,
        private val serverData: ServerData?,
        private val parentScreen: Screen?,
    ) {
        fun evaluate(): CompletionStage<Outcome> {
            // Reaching this handshake check marks the endpoint as Modulo, without a probe.
            serverData?.let { observe(minecraft, it, Marker.MODULO) }
            // A trusted endpoint completes at once, with no screen change and no thread hop.
            if (serverData?.let(::isTrusted) == true) {
                return CompletableFuture.completedFuture(
                    Outcome(true, "Endpoint is trusted in the server list"),
                )
            }
            val result = CompletableFuture<Outcome>()
            minecraft.execute {
                try {
                    serverData?.let {
                        // Without a given parent, the current screen becomes the prompt's parent.
                        val parent = parentScreen ?: minecraft.gui.screen()
                        prompt(minecraft, parent, it) { accepted ->
                            if (accepted) {
                                // Reconnecting with no screen to return to falls back to the
                                // multiplayer list over the title screen.
                                val destination = parent ?: JoinMultiplayerScreen(TitleScreen())
                                ConnectScreen.startConnecting(
                                    destination,
                                    minecraft,
                                    ServerAddress.parseString(it.ip),
                                    it,
                                    false,
                                    null,
                                )
                            }
                        }
                    }
                    // The connection is dropped as soon as the prompt is shown, whatever the
                    // player later decides; accepting starts a new connection.
                    connection.disconnect(ConnectScreen.ABORT_CONNECTION)
                } finally {
                    // Completing in finally ensures that callers waiting on the stage are always
                    // released, even if the prompt throws. The outcome is always "not accepted".
                    result.complete(
                        Outcome(
                            false,
                            "Endpoint is not trusted; challenge fallback is asking the player",
                        ),
                    )
                }
            }
            return result
        }
    }

    /**
     * The stored field is the string written under the compat key; UNKNOWN has no stored form.
     */
    private enum class Marker(val stored: String?) {
        UNKNOWN(null),
        MODULO("modulo"),
        VANILLA("vanilla"),
    }

    private const val TRUST_KEY = "moduloTrustedEndpoint"
    private const val COMPAT_KEY = "moduloCompat"
    /**
     * One second, in nanoseconds, for the whole probe.
     */
    private const val STATUS_BUDGET_NANOS = 1_000_000_000L
    private val log = LoggerFactory.getLogger(ClientTrust::class.java)
}
