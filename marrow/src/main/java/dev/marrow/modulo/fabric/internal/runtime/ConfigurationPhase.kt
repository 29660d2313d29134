/*
 * Coordinates one connection's client configuration phase across two authorities: the network
 * (proxy) authority and the backend (server) authority. init builds a ConfigurationEntry,
 * supersedes the previous one, and starts a ClientConfigEngine for each authority; for the network
 * authority it may instead reopen a retained proxy lane. Incoming payloads from either lane go to
 * the matching engine or to the channel router. Each engine's completion handlers publish new
 * runtime state and complete that authority's previousProfileCleared and entrySettled futures.
 * finishRequested withholds Minecraft's finish-configuration packet until those futures and each
 * engine's finish barrier are done, then replays it on the client thread, while proxy admission
 * moves once from PENDING to OBSERVED or ABSENT under the FabricRuntime lock.
 */
package dev.marrow.modulo.fabric.internal.runtime

import dev.marrow.modulo.fabric.internal.channel.ClientPlayFrameSink
import dev.marrow.modulo.fabric.internal.engine.ClientConfigEngine
import dev.marrow.modulo.fabric.internal.engine.EngineOutcome
import dev.marrow.modulo.fabric.internal.engine.EngineTransport
import dev.marrow.modulo.fabric.internal.engine.ResumedSession
import dev.marrow.modulo.fabric.internal.engine.WireKind
import dev.marrow.modulo.kernel.observability.EventLevel
import dev.marrow.modulo.protocol.ProtocolErrorCode
import dev.marrow.modulo.protocol.ProtocolException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationNetworking
import net.fabricmc.fabric.api.networking.v1.PacketSender
import net.fabricmc.fabric.impl.networking.RegistrationPayload
import net.minecraft.client.multiplayer.ClientConfigurationPacketListenerImpl
import net.minecraft.network.protocol.configuration.ClientboundFinishConfigurationPacket
import org.slf4j.Logger
import org.slf4j.LoggerFactory


/** Registers both authority lanes with the peer through [sender]. */
internal fun advertisePlayAuthorities(sender: PacketSender) {
    // Sends a REGISTER payload listing modulo:proxy and modulo:server, the same registration that
    // FabricConfigurationEntryChannel sends from advertiseAuthorityChannels.
    sender.sendPacket(RegistrationPayload(RegistrationPayload.REGISTER, ModuloAuthorityChannels.ADVERTISED))
    logger.debug("Advertised modulo wires before queued play traffic")
}

/**
 * Adapts the client-play sink to the entry's live channel. The channel is looked up for every frame;
 * a superseded entry fails instead of sending.
 */
internal fun configLaneSink(entry: ConfigurationEntry): ClientPlayFrameSink = ClientPlayFrameSink { frame ->
    val channel = entry.liveChannel() ?: throw IllegalStateException("modulo configuration entry is superseded")
    // Every frame written through this sink leaves as a modulo:proxy payload, whichever caller
    // owns the sink.
    channel.sendProxyFrame(frame)
}

private const val PROXY_ADMISSION_MILLIS = 1500L


// Drives the client configuration phase for one connection session. Lifecycle mutations
// synchronize on the FabricRuntime singleton.
internal class ConfigurationPhase(
    private val services: FabricRuntime.RuntimeServices,
    private val session: FabricRuntime.ConnectionSession,
) {
    /**
     * Replaced by init after the previous entry is superseded; it is volatile because owns and
     * outboundReady read it without taking the FabricRuntime lock.
     */
    @Volatile var entry: ConfigurationEntry? = null
        private set

    /**
     * The finish packet currently withheld from Minecraft while its dependencies settle; replaying
     * marks the one being re-delivered, so finishRequested lets that exact packet through once
     * instead of holding it again.
     */
    private var held: HeldFinish? = null
    private var replaying: HeldFinish? = null

    /**
     * Starts PENDING for each phase. It moves to OBSERVED on proxy evidence, or to ABSENT when the
     * 1500 ms deadline scheduled by outboundReady fires first; neither later state changes again.
     */
    @Volatile private var proxyAdmission: ProxyAdmission = ProxyAdmission.PENDING

    /**
     * True when init reopened the network authority's existing config lane instead of starting a
     * proxy engine; networkPayload then sends proxy bytes to the channel router rather than to an
     * engine.
     */
    @Volatile private var retainedProxyLane: Boolean = false

    // Once standalone admission has been decided (ABSENT), a proxy seen afterwards is rejected.
    private fun markProxyObserved(): Boolean = synchronized(FabricRuntime) {
        // Answers whether proxy traffic is still acceptable: PENDING becomes OBSERVED and answers
        // true, OBSERVED stays true, and ABSENT answers false so callers can reject the proxy.
        when (proxyAdmission) {
            ProxyAdmission.PENDING -> {
                proxyAdmission = ProxyAdmission.OBSERVED
                true
            }
            ProxyAdmission.OBSERVED -> true
            ProxyAdmission.ABSENT -> false
        }
    }

    private fun markProxyAbsent() {
        synchronized(FabricRuntime) {
            // Only PENDING flips, so a deadline firing after a proxy was observed leaves OBSERVED
            // in place.
            if (proxyAdmission == ProxyAdmission.PENDING) {
                proxyAdmission = ProxyAdmission.ABSENT
            }
        }
    }

    /**
     * False before the first init; otherwise it defers to the current entry.
     */
    fun owns(listener: Any): Boolean = entry?.owns(listener) == true

    fun init(listener: ClientConfigurationPacketListenerImpl, channel: ConfigurationEntryChannel) {
        // The new entry is built before the old one is superseded. Clearing held and replaying
        // stops a finish packet from the previous listener from being replayed against the new
        // entry.
        val current = ConfigurationEntry(listener, channel)
        entry?.supersede()
        entry = current
        held = null
        replaying = null
        // canSend returning true means the peer already declared the proxy payload type, which
        // counts as proxy evidence; an exception from canSend counts as not declared.
        if (runCatching { ClientConfigurationNetworking.canSend(ModuloProxyPayload.TYPE) }
                .getOrDefault(false)) {
            markProxyObserved()
        }
        // A network authority that still holds an active profile keeps its proxy lane;
        // otherwise a fresh proxy engine is started for this entry.
        retainedProxyLane = rearmRetainedProxyLane(current)
        if (!retainedProxyLane) {
            // Resetting observed keeps finishDependencies from waiting on entrySettled until this
            // engine actually receives a payload.
            session.network.observed = false
            session.network.channels.onConfigurationStarted()
            startEngine(
                authority = session.network,
                transport = current.proxyTransport(session.disconnect),
                onAuthorityObserved = {
                    if (!markProxyObserved()) {
                        // Thrown from inside the engine's observation callback when standalone
                        // admission was already decided before the proxy challenge arrived.
                        throw ProtocolException(
                            ProtocolErrorCode.STATE_VIOLATION,
                            "proxy challenge arrived after standalone admission",
                        )
                    }
                },
                configLaneEntry = current,
            )
        }
        // The backend engine is started on every init, whether or not the proxy lane was retained.
        session.backend.observed = false
        session.backend.channels.onConfigurationStarted()
        startEngine(session.backend, current.serverTransport(session.disconnect))
    }

    fun outboundReady() {
        val current = entry
        try {
            val channel = current?.liveChannel()
            if (channel == null) {
                logger.warn(
                    "No live modulo configuration entry to advertise on for {}",
                    session.endpoint.display(),
                )
                return
            }
            channel.advertiseAuthorityChannels()
            logger.debug("Started modulo configuration negotiation with {}", session.endpoint.display())
        } catch (failure: RuntimeException) {
            logger.warn(
                "Could not advertise modulo authority channels during configuration for {}",
                session.endpoint.display(),
                failure,
            )
        } finally {
            // The finally block also runs after the early return and after a failed advertisement,
            // so the proxy deadline is always scheduled. If no proxy evidence arrives within 1500
            // ms, admission becomes ABSENT.
            services.deadlines.schedule(
                { markProxyAbsent() },
                1500L,
                TimeUnit.MILLISECONDS,
            )
        }
    }

    // A proxy payload registration that shows up after standalone admission was decided
    // ends the connection.
    fun registrationReady() {
        // Re-checks whether the peer has now declared the proxy payload type; an exception from
        // canSend counts as false.
        val declaredNow = runCatching { ClientConfigurationNetworking.canSend(ModuloProxyPayload.TYPE) }
            .getOrDefault(false)
        if (declaredNow && !markProxyObserved()) {
            session.disconnect("modulo proxy appeared after standalone admission")
        }
    }

    fun networkPayload(bytes: ByteArray) {
        val snapshot = session.network.snapshotRuntimeState()
        val networkEngine = snapshot.engine
        // With a fresh proxy engine, a payload that arrives while the engine's outcome is still
        // pending is proxy evidence. Admission is checked and the authority is marked observed;
        // after the outcome completes, bytes still reach the engine without that check.
        if (networkEngine != null && !retainedProxyLane) {
            if (!networkEngine.outcome.isDone) {
                if (!markProxyObserved()) {
                    session.disconnect("modulo proxy appeared after standalone admission")
                    return
                }
                session.network.observed = true
            }
            networkEngine.onPayload(bytes)
        } else if (snapshot.activeFingerprint != null) {
            session.network.channels.dispatchConfiguration(bytes)
        }
    }

    fun backendPayload(bytes: ByteArray) {
        val engine = session.backend.snapshotRuntimeState().engine
        if (engine == null) {
            // No backend engine armed: the payload is ignored.
            return
        }
        // Only payloads that arrive before the engine finishes mark the backend observed, which
        // makes finishDependencies wait on its entrySettled.
        if (!engine.outcome.isDone) session.backend.observed = true
        engine.onPayload(bytes)
    }

    fun finishRequested(
        listener: ClientConfigurationPacketListenerImpl,
        packet: ClientboundFinishConfigurationPacket,
    ): Boolean {
        // The replay from reconsiderFinish re-enters here with the same listener and packet
        // objects. The identity match lets that packet through by returning false and clears both
        // slots.
        val replayed = replaying
        if (replayed != null && replayed.listener === listener && replayed.packet === packet) {
            replaying = null
            held = null
            return false
        }
        val existing = held
        if (existing != null) {
            // A conflicting finish packet is treated as protocol corruption.
            if (existing.listener === listener && existing.packet === packet) return true
            session.disconnect("Duplicate configuration finish packet")
            return true
        }

        val dependencies = finishDependencies()
        // There are three outcomes. A failed dependency disconnects and still reports the packet
        // as handled; nothing pending lets the packet through; otherwise the packet is held and
        // armFinish waits on what remains.
        if (dependencies.failed) {
            session.disconnect("modulo could not prove profile cleanup before PLAY")
        } else if (dependencies.pending.isEmpty()) {
            return false
        } else {
            val candidate = HeldFinish(listener, packet).also { held = it }
            armFinish(candidate, dependencies.pending)
        }
        return true
    }

    fun complete() {
        // Clears the sync overlay if present and closes the network authority's config lane for
        // the current entry. It then supersedes the entry, so later writes through configLaneSink
        // throw instead of sending.
        services.syncOverlay?.clear()
        val current = entry
        session.network.channels.closeConfigLane(current)
        current?.supersede()
    }

    fun disconnect() {
        // Drops any held or replaying finish without delivering it.
        entry?.supersede()
        held = null
        replaying = null
    }

    private fun finishDependencies(): FinishDependencies {
        val pending = mutableListOf<CompletableFuture<Void>>()
        var failed = false
        // previousProfileCleared joins for both authorities every time; the comments below cover
        // the conditional parts.
        for (authority in listOf(session.network, session.backend)) {
            pending += authority.previousProfileCleared
            // An observed authority must settle its entry first.
            if (authority.observed) pending += authority.entrySettled
            // The engine's finish barrier joins once the entry has settled or the authority
            // was never observed.
            if (!authority.observed || authority.entrySettled.isDone) {
                // finishConfiguration may yield null, in which case the engine adds no barrier.
                authority.snapshotRuntimeState().engine
                    ?.finishConfiguration()?.let { pending += it }
            }
        }
        // Failure is judged over every gathered future, finished or not, but only unfinished ones
        // are returned. For example, with the network authority cleared and settled and the
        // backend cleanup still running, pending holds only the backend future and failed is
        // false.
        for (future in pending) failed = failed || future.isCompletedExceptionally
        return FinishDependencies(pending.filterNot { it.isDone }, failed)
    }

    private fun armFinish(candidate: HeldFinish, dependencies: List<CompletableFuture<Void>>) {
        // Each arming bumps the generation, so only the callback from the latest allOf acts;
        // callbacks from earlier rounds see a mismatch and return.
        val generation = ++candidate.waitGeneration
        val future = CompletableFuture.allOf(*dependencies.toTypedArray())
        // allOf completes once every dependency completes, exceptionally or not. The result is
        // ignored, and the failure check is repeated on the client thread inside reconsiderFinish.
        future.whenComplete { _, _ ->
            services.platform.clientThread.execute { reconsiderFinish(candidate, generation) }
        }
    }

    private fun reconsiderFinish(candidate: HeldFinish, generation: Long) {
        var disconnect = false
        var replay = false
        synchronized(FabricRuntime) {
            // Stale callbacks return here: the session changed, a different packet is held (after
            // init, disconnect or a replay), or a newer generation was armed.
            if (FabricRuntime.session !== session || held !== candidate || candidate.waitGeneration != generation) {
                return
            }
            val dependencies = finishDependencies()
            if (dependencies.failed) {
                disconnect = true
            } else if (dependencies.pending.isEmpty()) {
                // replaying is set under the lock before the listener is called, so the re-entrant
                // finishRequested recognises this packet.
                replaying = candidate
                replay = true
            } else {
                // New dependencies can appear between rounds. An engine's finish barrier joins
                // only once entrySettled is done, so a second round often waits on it.
                armFinish(candidate, dependencies.pending)
                return
            }
        }

        if (disconnect) {
            session.disconnect("modulo could not prove profile cleanup before PLAY")
            return
        }
        if (!replay) return
        try {
            // Runs outside the lock because it re-enters finishRequested.
            candidate.listener.handleConfigurationFinished(candidate.packet)
        } catch (failure: RuntimeException) {
            // State is cleared only if this session is still current, so a newer session's slots
            // are left untouched.
            synchronized(FabricRuntime) {
                if (FabricRuntime.session === session) {
                    held = null
                    replaying = null
                }
            }
            session.disconnect("modulo could not resume Minecraft configuration")
            logger.warn("Could not replay Minecraft configuration finish", failure)
        }
    }

    // When the network authority still holds an active profile, its config lane is reopened on
    // the new entry instead of starting a fresh proxy engine.
    private fun rearmRetainedProxyLane(entry: ConfigurationEntry): Boolean {
        val runtimeState = session.network.snapshotRuntimeState()
        // Without an active fingerprint there is nothing to retain, and init starts a fresh proxy
        // engine instead.
        if (runtimeState.activeFingerprint == null) return false
        // The lane is reopened immediately on the new entry, with no engine in between.
        session.network.channels.openConfigLane(entry, configLaneSink(entry))
        return true
    }

    // === Engine management ===

    // Builds, wires and starts one authority's configuration engine.
    private fun startEngine(
        authority: FabricRuntime.AuthoritySession,
        transport: EngineTransport,
        onAuthorityObserved: () -> Unit = {},
        configLaneEntry: ConfigurationEntry? = null,
    ) {
        val owner = session
        // This snapshot, taken before the engine exists, supplies the resumed machine and
        // fingerprint; an engine is resumed only when a machine is present.
        val runtimeState = authority.snapshotRuntimeState()
        val engine = ClientConfigEngine(
            transport = transport,
            cache = services.productionCache,
            trust = owner.trust,
            activator = authority.activator,
            wire = authority.wire,
            progress = services.diagnostics.progress,
            worker = services.worker,
            deadlines = services.deadlines,
            onAuthorityObserved = onAuthorityObserved,
            resumed = runtimeState.machine?.let { ResumedSession(it, runtimeState.activeFingerprint) },
            onActiveConfigurationPayload = authority.channels::dispatchConfigurationHandoff,
            mountTiming = authority.mountTiming,
        )
        // Publishing the engine makes it current. Both completion handlers below act only while it
        // is still this authority's engine in the owning session.
        authority.publishRuntimeState(runtimeState.copy(engine = engine))
        val previousProfileCleared = CompletableFuture<Void>()
        val entrySettled = CompletableFuture<Void>()
        // Fresh futures replace the authority's previous ones, so finishDependencies now waits on
        // this engine's cleanup and settlement.
        authority.previousProfileCleared = previousProfileCleared
        authority.entrySettled = entrySettled
        engine.previousProfileDeactivated.whenComplete { _, failure ->
            synchronized(FabricRuntime) {
                val currentState = authority.snapshotRuntimeState()
                if (
                    FabricRuntime.session !== owner ||
                    currentState.engine !== engine
                ) {
                    previousProfileCleared.completeExceptionally(
                        IllegalStateException("Configuration entry was superseded"),
                    )
                    return@whenComplete
                }
                if (failure != null) {
                    previousProfileCleared.completeExceptionally(failure)
                } else {
                    // A cleared previous profile drops the fingerprint and resets the package
                    // count to 0 before the future completes.
                    authority.publishRuntimeState(
                        currentState.copy(
                            activeFingerprint = null,
                            activePackageCount = 0,
                        ),
                    )
                    previousProfileCleared.complete(null)
                }
            }
        }
        engine.outcome.whenComplete { result, failure ->
            if (result == null) {
                logger.warn(
                    "modulo {} configuration engine failed for {}",
                    authority.name,
                    owner.endpoint.display(),
                    failure,
                )
                entrySettled.completeExceptionally(
                    failure ?: IllegalStateException("Configuration engine returned no result"),
                )
                return@whenComplete
            }
            synchronized(FabricRuntime) {
                val currentState = authority.snapshotRuntimeState()
                if (
                    FabricRuntime.session !== owner ||
                    currentState.engine !== engine
                ) {
                    entrySettled.completeExceptionally(
                        IllegalStateException("Configuration entry was superseded"),
                    )
                    return@whenComplete
                }
                // profileGeneration grows by one only on ACTIVE. For example, generation 4 becomes
                // 5 after ACTIVE and stays 4 after VANILLA or FAILED.
                authority.publishRuntimeState(
                    currentState.copy(
                        machine = result.machine,
                        activeFingerprint = result.activeFingerprint,
                        activePackageCount = result.activePackages.size,
                        profileGeneration = currentState.profileGeneration +
                            if (result.outcome == EngineOutcome.ACTIVE) 1 else 0,
                    ),
                )
                // An admitted session hands its sequence state to the channel router.
                result.sessionId?.let { sessionId ->
                    authority.channels.acceptSession(
                        sessionId,
                        result.expectedServerSequence,
                        result.nextClientSequence,
                        result.maximumFrameBytes,
                        result.receivedChannels,
                    )
                    // Only an ACTIVE entry with a config lane opens its outbound lane here.
                    if (configLaneEntry != null && result.outcome == EngineOutcome.ACTIVE) {
                        authority.channels.openConfigLane(
                            configLaneEntry,
                            configLaneSink(configLaneEntry),
                        )
                    }
                }
                when (result.outcome) {
                    EngineOutcome.ACTIVE -> {
                        if (authority.wire == WireKind.PROXY) {
                            logger.info(
                                "modulo active for {} ({} package(s))",
                                owner.endpoint.display(),
                                result.activePackages.size,
                            )
                        }
                    }
                    EngineOutcome.VANILLA -> Unit
                    EngineOutcome.FAILED -> logger.warn(
                        "modulo {} configuration FAILED for {}",
                        authority.name,
                        owner.endpoint.display(),
                    )
                }
                // The event level follows the outcome, and mount timing fields are added only for
                // ACTIVE.
                services.diagnostics.record(
                    when (result.outcome) {
                        EngineOutcome.ACTIVE -> EventLevel.INFO
                        EngineOutcome.VANILLA -> EventLevel.DEBUG
                        EngineOutcome.FAILED -> EventLevel.ERROR
                    },
                    "authority.completed",
                    buildMap {
                        put("authority", authority.name)
                        put("outcome", result.outcome.name.lowercase())
                        put("activePackageCount", result.activePackages.size)
                        result.activeFingerprint?.let { put("profileFingerprint", it.hex()) }
                        if (result.outcome == EngineOutcome.ACTIVE) {
                            val timing = authority.mountTiming.snapshot()
                            put("mountBeginNanos", timing.mountBeginNanos)
                            put("activateEnterNanos", timing.activateEnterNanos)
                            put("activateExitNanos", timing.activateExitNanos)
                            put("activateResultWrittenNanos", timing.activateResultWrittenNanos)
                            put("scopeFlipNanos", timing.scopeFlipNanos)
                            put("queueFlushedNanos", timing.queueFlushedNanos)
                            put("queuedSendWindowNanos", authority.mountTiming.queuedSendWindowNanos())
                            put("openingWindowNanos", authority.mountTiming.openingWindowNanos())
                        }
                    },
                )
                // Settling FAILED exceptionally makes finishDependencies report failure, so a held
                // finish ends in a disconnect.
                if (result.outcome == EngineOutcome.FAILED) {
                    entrySettled.completeExceptionally(
                        IllegalStateException("${authority.name} configuration entry failed"),
                    )
                } else {
                    entrySettled.complete(null)
                }
            }
        }
        // Records when the queued outbound frames are flushed.
        if (configLaneEntry != null) {
            authority.channels.beginMountQueue { nanos -> authority.mountTiming.stampQueueFlushed(nanos) }
        }
        // Started last, so the published state, both futures and both handlers are in place before
        // the engine runs.
        engine.start()
    }

    /**
     * finishRequested compares listener and packet by identity; waitGeneration counts armFinish
     * rounds.
     */
    private class HeldFinish(
        val listener: ClientConfigurationPacketListenerImpl,
        val packet: ClientboundFinishConfigurationPacket,
    ) {
        var waitGeneration: Long = 0
    }

    /**
     * pending holds only unfinished futures, while failed covers every gathered future.
     */
    private class FinishDependencies(
        val pending: List<CompletableFuture<Void>>,
        val failed: Boolean,
    )
}
