/*
 * Runs the client side of a modulo session's configuration phase. It advertises the authority
 * channels, starts the admission deadline and routes incoming NETWORK, backend and config-lane
 * payloads to the session's engines. It also holds Minecraft's configuration-finish packet until
 * each observed authority's cleanup futures settle, then replays that packet on the client thread.
 * State lives on FabricRuntime.session and is guarded by synchronizing on FabricRuntime. Listeners
 * that do not belong to the active session's entry are ignored throughout.
 */
package dev.marrow.modulo.fabric.internal.runtime

import dev.marrow.modulo.fabric.internal.platform.ModuloServerData
import dev.marrow.modulo.fabric.internal.trust.EndpointIdentity
import dev.marrow.modulo.protocol.client.ClientFrameContract

import java.net.InetSocketAddress
import java.net.URI
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationNetworking
import net.minecraft.client.multiplayer.ClientConfigurationPacketListenerImpl
import net.minecraft.client.multiplayer.ServerData
import net.minecraft.network.Connection
import net.minecraft.network.protocol.configuration.ClientboundFinishConfigurationPacket

import org.slf4j.LoggerFactory

private val logger = LoggerFactory.getLogger("modulo")
private const val NETWORK_ADMISSION_MILLIS = 1_500L

/**
 * Yields an owner only when the active session's entry claims this listener, so callbacks from
 * stale listeners fall through to null and are ignored by every caller.
 */
internal fun sessionOwning(listener: Any): ConfigurationOwner? {
    val active = FabricRuntime.session ?: return null
    val entry = active.entry ?: return null
    return if (entry.owns(listener)) ConfigurationOwner(active, entry) else null
}

/**
 * Uses identity, not equality, so only the very same connection object counts as a re-entry.
 */
internal fun isConfigurationReEntry(current: FabricRuntime.ConnectionSession, connection: Any): Boolean {
    return current.connection === connection
}

internal fun configurationOutboundReady() {
    val services = FabricRuntime.services ?: return
    // Session and entry are read together under the lock so both come from one session; with no
    // session, the whole function returns.
    val (active, entry) = synchronized(FabricRuntime) {
        val session = FabricRuntime.session ?: return
        session to session.entry
    }
    val endpoint = active.endpoint
    try {
        val channel = entry?.liveChannel()
        if (channel == null) {
            logger.warn("No live modulo configuration entry to advertise on for {}", endpoint.display())
            return
        }
        channel.advertiseAuthorityChannels()
        logger.info("Started modulo configuration negotiation with {}", endpoint.display())
    } catch (failure: RuntimeException) {
        logger.warn(
            "Could not advertise modulo authority channels during configuration for {}",
            endpoint.display(),
            failure,
        )
    } finally {
        // Without a NETWORK authority inside the admission window, the parent gate is marked absent.
        val parentGate = active.parentGate
        // Being in finally, the deadline is armed on every path out of the try: the no-channel
        // return, success, and a failed advertise.
        services.deadlines.schedule(
            { parentGate.markAbsent() },
            NETWORK_ADMISSION_MILLIS,
            TimeUnit.MILLISECONDS,
        )
    }
}

internal fun onConfigurationRegistrationReady(listener: Any) {
    val owner = sessionOwning(listener) ?: return
    val active = owner.session ?: return
    // A failure inside canSend counts as not sendable. Disconnection happens only when the channel
    // is sendable and the gate rejects a late observation.
    if (
        runCatching { ClientConfigurationNetworking.canSend(ModuloNetworkPayload.TYPE) }.getOrDefault(false) &&
        !active.parentGate.markObserved()
    ) {
        active.disconnect("modulo NETWORK authority appeared after standalone admission")
    }
}

internal fun onNetworkPayload(listener: Any, bytes: ByteArray) {
    val owner = sessionOwning(listener) ?: return
    val active = owner.session ?: return
    // Config-lane frames bypass engine state entirely.
    if (ClientFrameContract.isConfigLaneFrame(bytes)) {
        active.network.channels.dispatchConfiguration(bytes)
        return
    }
    val networkState = active.network.snapshotRuntimeState()
    val engine = networkState.engine
    // While the engine is running, the gate is checked first, so a late authority disconnects
    // before the engine sees any bytes.
    if (engine != null && !engine.outcome.isDone) {
        if (!active.parentGate.markObserved()) {
            active.disconnect("modulo NETWORK authority appeared after standalone admission")
            return
        }
        active.network.observed = true
        engine.onPayload(bytes)
    } else if (networkState.activeFingerprint != null) {
        active.network.channels.dispatchConfiguration(bytes)
    }
}

internal fun onBackendPayload(listener: Any, bytes: ByteArray) {
    val owner = sessionOwning(listener) ?: return
    val active = owner.session ?: return
    val backendState = active.backend.snapshotRuntimeState()
    val engine = backendState.engine ?: return
    // Only a running engine marks backend observed, but the bytes are forwarded either way.
    if (!engine.outcome.isDone) active.backend.observed = true
    engine.onPayload(bytes)
}

/**
 * Returns true when the finish packet is consumed, whether held or disconnected, and false to let
 * Minecraft process it immediately.
 */
internal fun configurationFinishRequested(
    listener: ClientConfigurationPacketListenerImpl,
    packet: ClientboundFinishConfigurationPacket,
): Boolean = synchronized(FabricRuntime) {
    val owner = sessionOwning(listener) ?: return false
    val active = owner.session ?: return false
    val services = FabricRuntime.services ?: return false
    // A re-delivered finish matching the held one is reused, so it is not treated as a duplicate.
    val candidate = active.pendingFinish?.takeIf { it.matches(listener, packet) }
        ?: FabricRuntime.HeldConfigurationFinish(listener, packet)
    if (active.pendingFinish != null && candidate !== active.pendingFinish) {
        active.disconnect("Duplicate configuration finish packet")
        return true
    }
    val dependencies = finishDependencies(active)
    if (dependencies.failed) {
        active.disconnect("modulo could not prove profile cleanup before PLAY")
        return true
    }
    // When the barrier does not intercept, any held finish is dropped and the packet proceeds
    // normally.
    if (!active.finishBarrier.intercept(candidate, pending = dependencies.pending.isNotEmpty())) {
        active.pendingFinish = null
        return false
    }
    // Arming happens only for the first hold; a matching re-delivery returns true without
    // re-arming.
    if (active.pendingFinish == null) {
        active.pendingFinish = candidate
        armConfigurationFinish(active, candidate, dependencies.pending, services)
    }
    true
}

/**
 * Builds one dependency per authority, network first, then backend.
 */
private fun finishDependencies(owner: FabricRuntime.ConnectionSession): FinishDependencySelection =
    selectFinishDependencies(
        listOf(owner.network, owner.backend).map { authority ->
            AuthorityFinishDependency(
                authority.observed,
                authority.previousProfileCleared,
                authority.entrySettled,
            )
        },
    )

private fun armConfigurationFinish(
    owner: FabricRuntime.ConnectionSession,
    held: FabricRuntime.HeldConfigurationFinish,
    dependencies: List<CompletableFuture<Void>>,
    services: FabricRuntime.RuntimeServices,
) {
    // Bumping the generation makes any earlier armed callback stale, so it returns without acting.
    val generation = ++held.waitGeneration
    // whenComplete fires on normal or exceptional completion; either way the decision is
    // re-evaluated on the client thread.
    CompletableFuture.allOf(*dependencies.toTypedArray()).whenComplete { _, _ ->
        services.platform.clientThread.execute { reconsiderConfigurationFinish(owner, held, generation) }
    }
}

private fun reconsiderConfigurationFinish(
    owner: FabricRuntime.ConnectionSession,
    held: FabricRuntime.HeldConfigurationFinish,
    generation: Long,
) {
    val doReplay: Boolean
    val mustDisconnect: Boolean
    // Decisions are made under the lock, but the replay itself runs outside it.
    synchronized(FabricRuntime) {
        // Bails out if the session changed, another finish replaced this one, or a newer arming
        // superseded this callback.
        if (
            FabricRuntime.session !== owner ||
            owner.pendingFinish !== held ||
            held.waitGeneration != generation
        ) {
            return
        }
        val dependencies = finishDependencies(owner)
        mustDisconnect = dependencies.failed
        // Replay requires no failure, no pending dependency, and the barrier agreeing to start
        // replay.
        doReplay = !mustDisconnect &&
            dependencies.pending.isEmpty() &&
            owner.finishBarrier.beginReplay(held)
        // New pending futures appeared while waiting, so the finish is re-armed with a fresh
        // generation.
        if (!mustDisconnect && dependencies.pending.isNotEmpty()) {
            val services = FabricRuntime.services ?: return
            armConfigurationFinish(owner, held, dependencies.pending, services)
            return
        }
    }
    if (mustDisconnect) {
        owner.disconnect("modulo could not prove profile cleanup before PLAY")
        return
    }
    if (!doReplay) return
    try {
        held.listener.handleConfigurationFinished(held.packet)
    } catch (failure: RuntimeException) {
        // Held state is cleared only if this session is still current, so a newer session is left
        // untouched.
        synchronized(FabricRuntime) {
            if (FabricRuntime.session === owner) {
                owner.finishBarrier.clear()
                owner.pendingFinish = null
            }
        }
        owner.disconnect("modulo could not resume Minecraft configuration")
        logger.warn("Could not replay Minecraft configuration finish", failure)
    }
}

internal fun onConfigurationComplete(listener: Any) {
    val owner = sessionOwning(listener)
    // Without an owning session, the overlay is cleared only when no session exists at all.
    if (owner == null) {
        if (FabricRuntime.session == null) FabricRuntime.services?.syncOverlay?.clear()
        return
    }
    completeConfigurationEntry(owner)
}

/**
 * Clears the overlay, tells still-running engines configuration is finishing, closes the config
 * lane, then supersedes the entry.
 */
internal fun completeConfigurationEntry(owner: ConfigurationOwner) {
    FabricRuntime.services?.syncOverlay?.clear()
    val networkState = owner.session.network.snapshotRuntimeState()
    val backendState = owner.session.backend.snapshotRuntimeState()
    networkState.engine?.takeIf { !it.outcome.isDone }?.onConfigurationFinishing()
    backendState.engine?.takeIf { !it.outcome.isDone }?.onConfigurationFinishing()
    owner.session.network.channels.closeConfigLane(owner.entry)
    owner.entry.supersede()
}

internal fun configurationConnectionOrNull(listener: ClientConfigurationPacketListenerImpl): ConfigurationConnection? {
    // Connection and server data are read through reflective fields on the listener.
    val connection = CommonListenerFields.connection.get(listener) as Connection
    val remote = connection.remoteAddress as? InetSocketAddress ?: return null
    val address = remote.address ?: return null
    val serverData = CommonListenerFields.serverData.get(listener) as ServerData?
    val configured = serverData
        ?.ip
        ?.takeIf(String::isNotBlank)
        ?: address.hostAddress
    val (host, port) = parseServerAddress(configured, remote.port)
    // Trust is consumed here, and only when the server data is a ModuloServerData.
    val preflightTrusted = (serverData as? ModuloServerData)
        ?.consumeConnectionTrust() == true
    // Endpoint normalization failures reject negotiation with null rather than propagating.
    return try {
        ConfigurationConnection(
            connection = connection,
            endpoint = EndpointIdentity.normalize(host, port, address),
            preflightTrusted = preflightTrusted,
        )
    } catch (failure: RuntimeException) {
        logger.warn("Rejecting modulo negotiation for an invalid endpoint: {}", failure.message)
        null
    }
}

/**
 * "mc.local:25570" yields ("mc.local", 25570). "mc.local" has no URI port (-1), so it yields the
 * fallback port.
 */
private fun parseServerAddress(value: String, fallbackPort: Int): Pair<String, Int> {
    val trimmed = value.trim()
    try {
        val uri = URI("minecraft://$trimmed")
        val host = uri.host ?: throw IllegalArgumentException("Missing host")
        return host to if (uri.port >= 0) uri.port else fallbackPort
    } catch (e: Exception) {
        // Only a single colon is read as a host:port separator.
        val colon = trimmed.lastIndexOf(':')
        val likelyIpv4 = colon > 0 && trimmed.indexOf(':') == colon
        // In the fallback branch, a string with several colons, such as an unbracketed IPv6
        // literal, is returned whole with the fallback port.
        if (!likelyIpv4) return trimmed to fallbackPort
        val port = trimmed.substring(colon + 1).toIntOrNull() ?: return trimmed to fallbackPort
        return trimmed.substring(0, colon) to port
    }
}
