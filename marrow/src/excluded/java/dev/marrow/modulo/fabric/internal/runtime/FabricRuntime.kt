/*
 * Owns the client-side modulo protocol state on Fabric. initialize builds one RuntimeServices
 * bundle, registers the modulo:network and modulo:backend payload codecs and receivers, and hooks
 * configuration and play connection events. Each configuration INIT creates or re-enters a
 * ConnectionSession holding two AuthoritySession lanes, NETWORK and BACKEND, each with its own
 * rebindable PLAY sink, channel router and slice-profile activator. Play JOIN binds both sinks to
 * the game's sender and records it as playSender, which gates payload dispatch by identity.
 * services, session and initialized are volatile and are set inside synchronized blocks;
 * onConnectionEnded detaches a session under the lock and tears it down after releasing it.
 */
package dev.marrow.modulo.fabric.internal.runtime

import dev.marrow.modulo.common.Registration
import dev.marrow.modulo.common.ScopeId
import dev.marrow.modulo.common.ScopeKind
import dev.marrow.modulo.fabric.WidenAllHaltLatch
import dev.marrow.modulo.fabric.internal.activation.ExtensionLoggerFactory
import dev.marrow.modulo.fabric.internal.activation.PatchDropSink
import dev.marrow.modulo.fabric.internal.activation.SliceProfileActivator
import dev.marrow.modulo.fabric.internal.cache.ContentAddressedCache
import dev.marrow.modulo.fabric.internal.channel.ClientChannelRouter
import dev.marrow.modulo.fabric.internal.channel.ClientPlayDisconnect
import dev.marrow.modulo.fabric.internal.channel.RebindableClientPlayFrameSink
import dev.marrow.modulo.fabric.internal.content.ClientDataPackBridge
import dev.marrow.modulo.fabric.internal.content.ConnectionServerDataPacks
import dev.marrow.modulo.fabric.internal.content.FabricContentMounter
import dev.marrow.modulo.fabric.internal.content.ServerTagAuthority
import dev.marrow.modulo.fabric.internal.content.SnapshotRetirement
import dev.marrow.modulo.fabric.internal.engine.MountTiming
import dev.marrow.modulo.fabric.internal.engine.ParentActivationGate
import dev.marrow.modulo.fabric.internal.io.resolveOperatorRoot
import dev.marrow.modulo.fabric.internal.platform.ClientSyncOverlay
import dev.marrow.modulo.fabric.internal.platform.ClientThreadScheduler
import dev.marrow.modulo.fabric.internal.platform.FabricClientPlatform
import dev.marrow.modulo.fabric.internal.platform.FabricExtensionLogger
import dev.marrow.modulo.fabric.internal.storage.ClientExtensionStores
import dev.marrow.modulo.fabric.internal.trust.ConnectionTrustGate
import dev.marrow.modulo.fabric.internal.trust.EndpointIdentity
import dev.marrow.modulo.kernel.lifecycle.RuntimeScope
import dev.marrow.modulo.kernel.observability.EventLevel
import dev.marrow.modulo.protocol.ProtocolErrorCode
import dev.marrow.modulo.protocol.ProtocolException
import dev.marrow.weave.engine.PatchRuntime

import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutorService
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationConnectionEvents
import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationNetworking
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry
import net.minecraft.client.Minecraft
import net.minecraft.client.multiplayer.ClientConfigurationPacketListenerImpl
import net.minecraft.client.multiplayer.ClientPacketListener
import net.minecraft.network.protocol.configuration.ClientboundFinishConfigurationPacket

import org.slf4j.LoggerFactory

/**
 * Process-wide singleton; as AutoCloseable, its close call delegates to closeRuntime.
 */
@Suppress("TooManyFunctions")
internal object FabricRuntime : AutoCloseable {
    private val logger = LoggerFactory.getLogger("modulo")
    /**
     * Source of connection identifiers. incrementAndGet makes the first session 1, giving scope id
     * connection:1, then connection:2 and so on, with no reuse within the process.
     */
    private val connectionSequence = AtomicLong()

    /**
     * Starts as an unavailable placeholder, so instrumentationUnavailable still reports a reason
     * if preLaunch never publishes one. It is replaced only through publishAcquisition before
     * initialization completes.
     */
    @Volatile
    private var acquisition: InstrumentationAcquisition =
        InstrumentationAcquisition(
            instrumentation = null,
            mode = "unavailable",
            diagnostic = "preLaunch has not run",
        )

    /**
     * Null until initialize succeeds, and reset to null on rollback. Handlers read it once into a
     * local so one event does not mix two service bundles.
     */
    @Volatile
    internal var services: RuntimeServices? = null

    /**
     * The single live connection. A fresh configuration INIT for another connection replaces it,
     * and onConnectionEnded clears it.
     */
    @Volatile
    internal var session: ConnectionSession? = null

    /**
     * Read without the lock as a fast path in initialize, then rechecked inside synchronized.
     */
    @Volatile
    internal var initialized = false

    /**
     * Holds whatever escaped rollback; once set, every later initialize call throws instead of
     * retrying startup.
     */
    @Volatile
    private var initializationFailure: Throwable? = null

    fun publishAcquisition(value: InstrumentationAcquisition) {
        // Keeps the acquisition fixed once services and sessions have been built from it; a late
        // call fails with IllegalStateException.
        check(!initialized) { "Instrumentation must be published during preLaunch" }
        acquisition = value
    }

    /**
     * Returns why patches cannot be applied, or null when instrumentation is usable. It checks in
     * order: missing instrumentation, widen-all failures, then a construction failure recorded by
     * diagnostics. Example: two failed classes give "widen-all failed for 2 game class(es): A (x),
     * B (y)", with the detail list cut to 256 characters.
     */
    private fun instrumentationUnavailable(): String? {
        if (!acquisition.available) return acquisition.diagnostic.take(256)
        WidenAllHaltLatch.failures()?.let { failures ->
            val detail =
                failures.entries.joinToString(", ") { "${it.key} (${it.value})" }.take(256)
            return "widen-all failed for ${failures.size} game class(es): $detail"
        }
        return services?.diagnostics?.constructionFailure
    }

    fun initialize(gameDirectory: Path, platform: FabricClientPlatform, minecraft: Minecraft) {
        // Double-checked locking: the volatile read skips the monitor once initialized, and the
        // second check inside stops two racing callers from both building services.
        if (initialized) return
        synchronized(this) {
            if (initialized) return
            // A remembered terminal failure is rethrown. A VirtualMachineError such as
            // OutOfMemoryError passes through unwrapped; anything else is wrapped, so callers see
            // the earlier cause.
            initializationFailure?.let { failure ->
                if (failure is VirtualMachineError) throw failure
                throw IllegalStateException("Fabric runtime initialization previously failed", failure)
            }
            val runtimeRoot = resolveOperatorRoot(gameDirectory).resolve(".modulo")
            // Tracks what startup has opened so far, so rollback can close exactly those resources
            // after a partial start.
            val ownership = FabricStartupOwnership()
            try {
                // Best effort only: a failure here is logged at debug level, because content
                // mounting retries the namespace setup later.
                runCatching {
                    SnapshotRetirement.initializeVerifiedSnapshotNamespace()
                }.onFailure { failure ->
                    logger.debug(
                        "Could not initialize the verified snapshot namespace; retrying when content mounts: {}",
                        failure.message,
                    )
                }
                val runtimeServices = openRuntimeServices(
                    runtimeRoot = runtimeRoot,
                    ownership = ownership,
                    platform = platform,
                    minecraft = minecraft,
                    acquisition = acquisition,
                )
                // Published before networking is registered, because onConfigurationInit and the
                // JOIN hook return early while services is null.
                services = runtimeServices
                val registration = registerNetworking()
                runtimeServices.networking = registration
                // Hands the unregister action to ownership, so a failure later in this block also
                // removes the receivers.
                ownership.setNetworking(registration::close)
                // Health is "degraded" and logged at WARN when no PatchRuntime was built,
                // otherwise "ready" at INFO. String fields are truncated to bound the event size.
                runtimeServices.diagnostics.record(
                    if (runtimeServices.patches == null) EventLevel.WARN else EventLevel.INFO,
                    "runtime.ready",
                    mapOf(
                        "health" to if (runtimeServices.patches == null) "degraded" else "ready",
                        "instrumentationMode" to acquisition.mode.take(64),
                        "instrumentationRetransform" to (acquisition.instrumentation?.isRetransformClassesSupported == true),
                        "javaVersion" to System.getProperty("java.version", "unknown").take(64),
                        "minecraftVersion" to "26.2",
                        "moduloVersion" to (FabricRuntime::class.java.`package`.implementationVersion ?: "dev")
                            .take(64),
                    ),
                )
                // Set last, so a true initialized implies that services and networking are both in
                // place.
                initialized = true
            } catch (failure: Throwable) {
                // Clears anything published before the failure, so no handler keeps using
                // half-built services.
                services = null
                session = null
                initialized = false
                try {
                    // Only what rollback throws is stored as terminal. If rollback returns
                    // normally, nothing is recorded, and a later call may run the whole startup
                    // again.
                    ownership.rollback(failure)
                } catch (terminalFailure: Throwable) {
                    initializationFailure = terminalFailure
                    throw terminalFailure
                }
            }
        }
    }

    /**
     * Registers both payload types for configuration and play in each direction, then claims the
     * four global receivers and the connection-event hooks. The returned Registration undoes only
     * the receivers that were actually claimed.
     */
    private fun registerNetworking(): Registration {
        PayloadTypeRegistry.clientboundConfiguration()
            .register(ModuloNetworkPayload.TYPE, ModuloNetworkPayload.CODEC)
        PayloadTypeRegistry.serverboundConfiguration()
            .register(ModuloNetworkPayload.TYPE, ModuloNetworkPayload.CODEC)
        PayloadTypeRegistry.clientboundPlay()
            .register(ModuloNetworkPayload.TYPE, ModuloNetworkPayload.CODEC)
        PayloadTypeRegistry.serverboundPlay()
            .register(ModuloNetworkPayload.TYPE, ModuloNetworkPayload.CODEC)
        PayloadTypeRegistry.clientboundConfiguration()
            .register(ModuloBackendPayload.TYPE, ModuloBackendPayload.CODEC)
        PayloadTypeRegistry.serverboundConfiguration()
            .register(ModuloBackendPayload.TYPE, ModuloBackendPayload.CODEC)
        PayloadTypeRegistry.clientboundPlay()
            .register(ModuloBackendPayload.TYPE, ModuloBackendPayload.CODEC)
        PayloadTypeRegistry.serverboundPlay()
            .register(ModuloBackendPayload.TYPE, ModuloBackendPayload.CODEC)
        // Each flag flips only after its receiver is claimed. The close lambda reads the flags
        // when it runs, so it skips receivers that were never registered.
        var configurationNetwork = false
        var configurationBackend = false
        var playNetwork = false
        var playBackend = false
        // Unregisters only the receivers that were actually registered.
        val registration = Registration {
            // Attempts every unregister even if an earlier one fails, then throws the collected
            // failures at the end.
            FabricRuntimeCloseFailures().also { failures ->
                if (configurationNetwork) {
                    failures.attempt {
                        ClientConfigurationNetworking.unregisterGlobalReceiver(ModuloNetworkPayload.TYPE)
                    }
                }
                if (configurationBackend) {
                    failures.attempt {
                        ClientConfigurationNetworking.unregisterGlobalReceiver(ModuloBackendPayload.TYPE)
                    }
                }
                if (playNetwork) {
                    failures.attempt {
                        // Play unregistration is keyed by the payload id, whereas configuration
                        // unregistration takes the type.
                        ClientPlayNetworking.unregisterGlobalReceiver(ModuloNetworkPayload.TYPE.id())
                    }
                }
                if (playBackend) {
                    failures.attempt {
                        ClientPlayNetworking.unregisterGlobalReceiver(ModuloBackendPayload.TYPE.id())
                    }
                }
                failures.throwIfAny()
            }
        }
        try {
            // registerGlobalReceiver returns false when the type already has a receiver. check
            // turns that into IllegalStateException, and the catch below turns it into a rollback.
            check(
                ClientConfigurationNetworking.registerGlobalReceiver(ModuloNetworkPayload.TYPE) { payload, context ->
                    onNetworkPayload(context.packetListener(), payload.bytes)
                },
            ) { "Another handler already owns modulo:network" }
            configurationNetwork = true
            check(
                ClientConfigurationNetworking.registerGlobalReceiver(ModuloBackendPayload.TYPE) { payload, context ->
                    onBackendPayload(context.packetListener(), payload.bytes)
                },
            ) { "Another handler already owns modulo:backend" }
            configurationBackend = true
            // Play receivers pass the response sender rather than the listener; play payloads are
            // later matched to the session by that sender's identity.
            check(
                ClientPlayNetworking.registerGlobalReceiver(ModuloNetworkPayload.TYPE) { payload, context ->
                    onNetworkPlayPayload(context.responseSender(), payload.bytes)
                },
            ) { "Another play handler already owns modulo:network" }
            playNetwork = true
            check(
                ClientPlayNetworking.registerGlobalReceiver(ModuloBackendPayload.TYPE) { payload, context ->
                    onBackendPlayPayload(context.responseSender(), payload.bytes)
                },
            ) { "Another play handler already owns modulo:backend" }
            playBackend = true
            ClientConfigurationConnectionEvents.INIT.register { listener, _ -> onConfigurationInit(listener) }
            ClientConfigurationConnectionEvents.START.register { listener, _ ->
                onConfigurationRegistrationReady(listener)
            }
            ClientConfigurationConnectionEvents.COMPLETE.register { listener, _ ->
                onConfigurationComplete(listener)
            }
            // Ends only the session that sessionOwning returns for this listener; a null result
            // ends nothing.
            ClientConfigurationConnectionEvents.DISCONNECT.register { listener, _ ->
                sessionOwning(listener)?.let { owner -> onConnectionEnded(owner.session) }
            }
            // Clears the sync overlay on every join, then rebinds both PLAY sinks to this handler
            // and sender. Only the network sink gets the advertise callback, since the backend
            // sink was built with advertise=false.
            ClientPlayConnectionEvents.JOIN.register { handler, sender, _ ->
                services?.syncOverlay?.clear()
                val active = session ?: return@register
                try {
                    active.networkTransport.bind(
                        handler,
                        { frame -> sender.sendPacket(ModuloNetworkPayload(frame)) },
                        { advertisePlayAuthorities(sender) },
                    )
                    active.backendTransport.bind(
                        handler,
                        { frame -> sender.sendPacket(ModuloBackendPayload(frame)) },
                    )
                } catch (failure: RuntimeException) {
                    // A failed rebind leaves playSender unset, so no play payload dispatches to
                    // this session, and a PLAY disconnect is requested instead.
                    logger.warn("Could not admit a modulo PLAY sender", failure)
                    requestPlayTransportDisconnect(
                        active,
                        "modulo PLAY sender could not be rebound",
                    )
                    return@register
                }
                // Recorded only after both sinks have bound; the channel routers are told play is
                // ready after playSender is set.
                active.playSender = sender
                active.network.channels.onPlayReady()
                active.backend.channels.onPlayReady()
            }
            ClientPlayConnectionEvents.DISCONNECT.register { handler, _ ->
                val active = session ?: return@register
                // Ends the session only when networkTransport.disconnected(handler) returns true,
                // so a handler the sink is not tracking leaves the session alone.
                if (active.networkTransport.disconnected(handler)) onConnectionEnded(active)
            }
            return registration
        } catch (failure: Throwable) {
            // Unregisters whatever receivers were claimed before the failure; the payload type
            // registrations are not in this close list.
            rollbackFabricRuntimeResources(
                failure,
                listOf(registration::close),
                null,
                emptyList(),
            )
        }
    }

    /**
     * Handles configuration INIT. It reuses the session when this is a re-entry into configuration
     * for the same connection; otherwise it tears down the old session and builds a new one. It
     * then installs a fresh ConfigurationEntry and restarts the authority engines.
     */
    private fun onConfigurationInit(listener: ClientConfigurationPacketListenerImpl) {
        // Snapshot of services, compared by identity under the lock so an INIT that raced with a
        // rollback or restart is dropped.
        val state = services ?: return
        val origin = configurationConnectionOrNull(listener) ?: run {
            // With no resolvable connection, the event is treated as an end; passing null also
            // clears the sync overlay when no session ends.
            onConnectionEnded(null)
            return
        }
        val channel = captureConfigurationEntryChannel(listener)
        synchronized(this) {
            if (services !== state || !initialized) return
            val active =
                session?.takeIf { isConfigurationReEntry(it, origin.connection) }
                    ?: run {
                        // A different connection replaces the old session, which is torn down
                        // first, so at most one session stays live.
                        session?.let(::teardown)
                        newSession(state, origin)
                    }
            val entry = ConfigurationEntry(listener, channel)
            // The old entry is superseded and any held finish is dropped, because both belong to
            // the earlier configuration pass.
            active.entry?.supersede()
            active.entry = entry
            active.finishBarrier.clear()
            active.pendingFinish = null
            // A failing canSend counts as not advertised. When the server does advertise
            // modulo:network, the parent gate is marked observed before any challenge arrives.
            val advertised = runCatching {
                ClientConfigurationNetworking.canSend(ModuloNetworkPayload.TYPE)
            }.getOrDefault(false)
            if (advertised) active.parentGate.markObserved()
            // If the retained NETWORK lane cannot be rearmed for this entry, the lane is reset and
            // a new engine is started for it.
            if (!rearmRetainedNetworkLane(active, entry)) {
                active.network.observed = false
                active.network.channels.onConfigurationStarted()
                startAuthorityEngine(
                    state = state,
                    connection = active,
                    authority = active.network,
                    transport = entry.networkTransport(active.disconnect),
                    beforeActivate = {
                        if (!active.parentGate.markObserved()) {
                            // A false return from markObserved means the gate has already admitted
                            // without NETWORK, as the message says. Activation then fails with
                            // STATE_VIOLATION instead of proceeding.
                            throw ProtocolException(
                                ProtocolErrorCode.STATE_VIOLATION,
                                "NETWORK challenge arrived after standalone admission",
                            )
                        }
                    },
                    challengeEntry = entry,
                )
            }
            // BACKEND is reset and restarted on every INIT and gated on parentGate, unlike
            // NETWORK, which may keep its retained lane.
            active.backend.observed = false
            active.backend.channels.onConfigurationStarted()
            startAuthorityEngine(
                state = state,
                connection = active,
                authority = active.backend,
                transport = entry.backendTransport(active.disconnect),
                parentGate = active.parentGate,
            )
        }
    }

    @JvmStatic
    fun onNetworkPlayTransportSuspending(listener: ClientPacketListener) {
        val active = session ?: return
        val suspended =
            active.network.channels.suspendPlaySequencing {
                active.networkTransport.suspend(listener)
            }
        if (!suspended) {
            logger.debug("Ignored a stale NETWORK PLAY sender suspension")
            return
        }
        // BACKEND follows NETWORK. Clearing playSender stops playSessionOwning from matching, so
        // incoming play payloads are dropped until the next JOIN binds a sender.
        active.backendTransport.suspend(listener)
        active.playSender = null
    }

    @JvmStatic
    fun onConfigurationOutboundReady() {
        configurationOutboundReady()
    }

    @JvmStatic
    fun onConfigurationFinishRequested(
        listener: ClientConfigurationPacketListenerImpl,
        packet: ClientboundFinishConfigurationPacket,
    ): Boolean =
        configurationFinishRequested(listener, packet)

    /**
     * Builds a session with its two authority lanes, publishes it as session and binds its data
     * packs to the client bridge. It is called from onConfigurationInit while the monitor is held.
     */
    private fun newSession(state: RuntimeServices, origin: ConfigurationConnection): ConnectionSession {
        // lateinit because the onRetired callbacks below capture the session before it exists. If
        // they fired before the assignment, the access would throw
        // UninitializedPropertyAccessException.
        lateinit var connection: ConnectionSession
        val endpoint = origin.endpoint
        val disconnect = origin.disconnect
        val identifier = connectionSequence.incrementAndGet()
        // The connection scope is a child of the process scope, and both profile activators
        // receive it as their parent scope.
        val scope = state.processScope.child(ScopeKind.CONNECTION, ScopeId("connection:$identifier"))
        val serverData = ConnectionServerDataPacks(identifier)
        val scheduler = ClientThreadScheduler(state.platform.clientThread, state.deadlines)
        // A retired sink is logged as an error and requests a PLAY disconnect for this session.
        val networkTransport =
            RebindableClientPlayFrameSink(
                onRetired = { failure ->
                    logger.error("modulo NETWORK PLAY transport became ambiguous and was retired", failure)
                    requestPlayTransportDisconnect(connection, "modulo NETWORK PLAY transport failed")
                },
            )
        val backendTransport =
            RebindableClientPlayFrameSink(
                advertise = false,
                onRetired = { failure ->
                    logger.error("modulo BACKEND PLAY transport became ambiguous and was retired", failure)
                    requestPlayTransportDisconnect(connection, "modulo BACKEND PLAY transport failed")
                },
            )
        // Both routers wrap the same disconnect callback in ClientPlayDisconnect. logWarning
        // branches so that a null throwable is never passed to the logger.
        val networkChannels =
            ClientChannelRouter(
                sink = networkTransport,
                logWarning = { message, failure ->
                    if (failure == null) logger.warn(message) else logger.warn(message, failure)
                },
                disconnect = ClientPlayDisconnect(disconnect),
            )
        val backendChannels =
            ClientChannelRouter(
                sink = backendTransport,
                logWarning = { message, failure ->
                    if (failure == null) logger.warn(message) else logger.warn(message, failure)
                },
                disconnect = ClientPlayDisconnect(disconnect),
            )
        connection =
            ConnectionSession(
                endpoint = endpoint,
                connection = origin.connection,
                disconnect = disconnect,
                connectionScope = scope,
                tagAuthority = ServerTagAuthority.arm(),
                dataPacks = serverData,
                networkTransport = networkTransport,
                backendTransport = backendTransport,
                network = AuthoritySession(name = "NETWORK", channels = networkChannels),
                backend = AuthoritySession(name = "BACKEND", channels = backendChannels),
                trust = ConnectionTrustGate(origin.preflightTrusted),
                parentGate = ParentActivationGate(),
            )
        // A single drop sink, shared by both lanes, records each skipped patch as a WARN event
        // with fields cut to 256 or 512 characters.
        val patchDrops = PatchDropSink { packageId, selector, reason ->
            state.diagnostics.record(
                EventLevel.WARN,
                "patch.skipped",
                mapOf(
                    "packageId" to packageId.take(256),
                    "selector" to selector.take(512),
                    "reason" to reason.take(512),
                ),
            )
        }
        // The NETWORK and BACKEND activators differ only in profile scope kind, channel router,
        // data-pack layer and mount timing. instrumentationUnavailable() is evaluated now, so its
        // reason is fixed for this session.
        connection.network.activator =
            SliceProfileActivator(
                scope,
                ScopeKind.NETWORK_PROFILE,
                state.platform.native,
                scheduler,
                scheduler,
                endpoint.display(),
                ExtensionLoggerFactory { identity ->
                    FabricExtensionLogger(LoggerFactory.getLogger("modulo/${identity.packageId.value}"))
                },
                networkChannels,
                patchRuntime = state.patches,
                instrumentationUnavailable = instrumentationUnavailable(),
                contentMounter = FabricContentMounter(
                    state.platform.minecraftClient,
                    serverData,
                    ConnectionServerDataPacks.Layer.NETWORK,
                ),
                clientData = state.clientData,
                surfaceSinks = state.platform.surfaceSinks(),
                shutdownWait = state.platform.shutdownWait(),
                patchDrops = patchDrops,
                mountTiming = connection.network.mountTiming,
            )
        connection.backend.activator =
            SliceProfileActivator(
                scope,
                ScopeKind.BACKEND_PROFILE,
                state.platform.native,
                scheduler,
                scheduler,
                endpoint.display(),
                ExtensionLoggerFactory { identity ->
                    FabricExtensionLogger(LoggerFactory.getLogger("modulo/${identity.packageId.value}"))
                },
                backendChannels,
                patchRuntime = state.patches,
                instrumentationUnavailable = instrumentationUnavailable(),
                contentMounter = FabricContentMounter(
                    state.platform.minecraftClient,
                    serverData,
                    ConnectionServerDataPacks.Layer.BACKEND,
                ),
                clientData = state.clientData,
                surfaceSinks = state.platform.surfaceSinks(),
                shutdownWait = state.platform.shutdownWait(),
                patchDrops = patchDrops,
                mountTiming = connection.backend.mountTiming,
            )
        // Published while the caller holds the lock; the data-pack bridge is bound to this
        // session's packs afterwards.
        session = connection
        ClientDataPackBridge.bind(serverData)
        return connection
    }

    /**
     * A play payload reaches a channel router only when its sender matches session.playSender;
     * otherwise it is dropped without a log.
     */
    private fun onNetworkPlayPayload(sender: Any, bytes: ByteArray) {
        playSessionOwning(sender)?.network?.channels?.dispatch(bytes)
    }

    private fun onBackendPlayPayload(sender: Any, bytes: ByteArray) {
        playSessionOwning(sender)?.backend?.channels?.dispatch(bytes)
    }

    /**
     * Identity match. A null playSender, as before JOIN, after suspension or during teardown,
     * matches nothing.
     */
    internal fun playSessionOwning(sender: Any): ConnectionSession? =
        session?.takeIf { it.playSender === sender }

    /**
     * Ends the expected session, or whichever session endableSession allows when expected is null.
     * Under the lock it takes a teardown ticket and clears session; closing the sinks and the
     * teardown itself run after the lock is released.
     */
    private fun onConnectionEnded(expected: ConnectionSession?) {
        // The sync overlay is cleared when called with null or when a session actually ends.
        var clearSyncLine = expected == null
        val ending = synchronized(this) {
            val current = endableSession(session, expected)
            val state = services
            if (current == null || state == null) {
                null
            } else {
                // The ticket marks a teardown in progress; if any step below fails, the ticket is
                // finished with that failure before it is rethrown.
                val ticket = state.teardowns.begin()
                session = null
                clearSyncLine = true
                PendingConnectionTeardown(current, state, ticket)
            }
        }
        if (clearSyncLine) services?.syncOverlay?.clear()
        if (ending == null) return
        try {
            // Stops both PLAY sinks and drops held finish state before the session's own teardown
            // runs with the ticket.
            ending.session.networkTransport.close()
            ending.session.backendTransport.close()
            ending.session.playSender = null
            ending.session.finishBarrier.clear()
            ending.session.pendingFinish = null
            ending.session.teardown(ending.state, ending.ticket)
        } catch (failure: Throwable) {
            ending.ticket.finish(failure)
            throw failure
        }
    }

    override fun close() {
        closeRuntime()
    }

    /**
     * Per-connection state. connection is the identity compared on configuration re-entry, and
     * finishBarrier and pendingFinish hold configuration finish requests for this connection.
     */
    internal class ConnectionSession(
        val endpoint: EndpointIdentity,
        val connection: Any,
        val disconnect: (String) -> Unit,
        val connectionScope: RuntimeScope,
        val tagAuthority: ServerTagAuthority.Lease,
        val dataPacks: ConnectionServerDataPacks,
        val networkTransport: RebindableClientPlayFrameSink,
        val backendTransport: RebindableClientPlayFrameSink,
        val network: AuthoritySession,
        val backend: AuthoritySession,
        val trust: ConnectionTrustGate,
        val parentGate: ParentActivationGate,
    ) {
        val playTransportDisconnectRequested = AtomicBoolean()
        val finishBarrier = ConfigurationFinishBarrier<HeldConfigurationFinish>()
        var pendingFinish: HeldConfigurationFinish? = null

        /**
         * Volatile because payload handlers read it through playSessionOwning without taking the
         * lock.
         */
        @Volatile var playSender: Any? = null

        @Volatile var entry: ConfigurationEntry? = null
    }

    /**
     * Carries what onConnectionEnded captures under the lock out to the teardown that runs
     * unlocked.
     */
    private data class PendingConnectionTeardown(
        val session: ConnectionSession,
        val state: RuntimeServices,
        val ticket: FabricTeardownTracker.Ticket,
    )

    /**
     * One authority lane of a session, NETWORK or BACKEND. activator is assigned in newSession
     * right after construction, so reading it earlier throws.
     */
    internal class AuthoritySession(
        val name: String,
        val channels: ClientChannelRouter,
    ) {
        lateinit var activator: SliceProfileActivator
        val mountTiming = MountTiming()

        /**
         * Replaced as a whole through publishRuntimeState; readers take a snapshot instead of
         * locking.
         */
        @Volatile
        private var runtimeState: AuthorityRuntimeState = AuthorityRuntimeState()

        fun snapshotRuntimeState(): AuthorityRuntimeState = runtimeState

        fun publishRuntimeState(next: AuthorityRuntimeState) {
            runtimeState = next
        }

        /**
         * Both futures start completed, so the first wait on either continues at once.
         */
        var previousProfileCleared = CompletableFuture.completedFuture<Void?>(null)
        var entrySettled = CompletableFuture.completedFuture<Void?>(null)

        @Volatile var observed = false
    }

    /**
     * A held configuration finish. matches compares both listener and packet by identity, so an
     * equal but distinct packet does not match.
     */
    internal class HeldConfigurationFinish(
        val listener: ClientConfigurationPacketListenerImpl,
        val packet: ClientboundFinishConfigurationPacket,
    ) {
        var waitGeneration = 0L

        fun matches(
            otherListener: ClientConfigurationPacketListenerImpl,
            otherPacket: ClientboundFinishConfigurationPacket,
        ): Boolean =
            listener === otherListener && packet === otherPacket
    }

    /**
     * Process-wide services built once by initialize. networking and syncOverlay are filled in
     * after construction and can be null until then.
     */
    internal class RuntimeServices(
        val productionCache: ContentAddressedCache,
        val clientData: ClientExtensionStores,
        val platform: FabricClientPlatform,
        val diagnostics: ClientRuntimeDiagnostics,
        val worker: ExecutorService,
        val deadlines: ScheduledThreadPoolExecutor,
        val teardowns: FabricTeardownTracker,
        val processScope: RuntimeScope,
        val patches: PatchRuntime?,
    ) {
        var networking: Registration? = null
        var syncOverlay: ClientSyncOverlay? = null
    }
}
