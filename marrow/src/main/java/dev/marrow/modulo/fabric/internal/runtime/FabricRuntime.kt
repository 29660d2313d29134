/*
 * Owns the process-wide Fabric client runtime and the single server connection session that
 * occupies the modulo proxy transport at any moment. `initialize` opens the long-lived services
 * once, under the object lock, and registers payload types, channel receivers and lifecycle hooks.
 * Connection events then flow through those hooks: configuration INIT creates or reuses a
 * `ConnectionSession`, configuration packets route to the session whose configuration owns the
 * listener, and PLAY JOIN binds both frame sinks and records the PLAY sender that later payloads
 * are matched against. Disconnects only mark the session pending; a later idle client tick or the
 * end of a vanilla disconnect claims a teardown ticket and ends it.
 */
package dev.marrow.modulo.fabric.internal.runtime

import dev.marrow.modulo.common.Registration
import dev.marrow.modulo.common.ScopeId
import dev.marrow.modulo.common.ScopeKind
import dev.marrow.modulo.engine.ContentDiagnostics
import dev.marrow.modulo.fabric.internal.activation.LoadedSlices
import dev.marrow.modulo.fabric.internal.cache.ContentAddressedCache
import dev.marrow.modulo.fabric.internal.channel.ClientChannelCore
import dev.marrow.modulo.fabric.internal.channel.ClientChannelRouter
import dev.marrow.modulo.fabric.internal.channel.ClientPlayDisconnect
import dev.marrow.modulo.fabric.internal.channel.RebindableClientPlayFrameSink
import dev.marrow.modulo.fabric.internal.content.ClientDataPackBridge
import dev.marrow.modulo.fabric.internal.content.ConnectionServerDataPacks
import dev.marrow.modulo.fabric.internal.content.ContentSwitch
import dev.marrow.modulo.fabric.internal.content.ServerTagAuthority
import dev.marrow.modulo.fabric.internal.content.SnapshotRetirement
import dev.marrow.modulo.fabric.internal.engine.MountTiming
import dev.marrow.modulo.fabric.internal.engine.WireKind
import dev.marrow.modulo.fabric.internal.io.resolveOperatorRoot
import dev.marrow.modulo.fabric.internal.platform.ClientSyncOverlay
import dev.marrow.modulo.fabric.internal.platform.ClientThreadScheduler
import dev.marrow.modulo.fabric.internal.platform.FabricClientPlatform
import dev.marrow.modulo.fabric.internal.platform.FabricExtensionLogger
import dev.marrow.modulo.fabric.internal.storage.ClientExtensionStores
import dev.marrow.modulo.fabric.internal.trust.ClientTrust
import dev.marrow.modulo.fabric.internal.trust.EndpointIdentity
import dev.marrow.modulo.kernel.lifecycle.RuntimeScope
import dev.marrow.modulo.kernel.observability.EventLevel
import dev.marrow.weave.engine.sites.SiteRuntime

import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutorService
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents
import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationConnectionEvents
import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationNetworking
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry
import net.minecraft.client.Minecraft
import net.minecraft.client.multiplayer.ClientConfigurationPacketListenerImpl
import net.minecraft.client.multiplayer.ClientPacketListener
import net.minecraft.network.Connection
import net.minecraft.network.protocol.configuration.ClientboundFinishConfigurationPacket

import org.slf4j.LoggerFactory

/**
 * Stateful Fabric client runtime owner.
 *
 * A terminal startup failure is sticky: every later initialization request
 * fails with it.
 */
object FabricRuntime : AutoCloseable {
    /**
     * One logger shared by the runtime, the sinks' failure callbacks and the channel cores built
     * here.
     */
    private val logger = LoggerFactory.getLogger("modulo")
    /**
     * Numbers sessions in creation order, so the first connection's scope is `connection:1`, the
     * next `connection:2`, and so on.
     */
    private val connectionSequence = AtomicLong()

    /** Process-owned instrumentation fact published only by the pre-launch phase. */
    @Volatile
    private var acquisition: InstrumentationAcquisition =
        InstrumentationAcquisition(instrumentation = null, mode = "unavailable", diagnostic = "preLaunch has not run")

    /** Publish the pre-launch acquisition result before the runtime entrypoint opens. */
    internal fun publishAcquisition(value: InstrumentationAcquisition) {
        // Once `initialized` is true, a late publication throws IllegalStateException instead of
        // changing the acquisition that sessions already read.
        check(!initialized) { "Instrumentation must be published during preLaunch" }
        acquisition = value
    }

    // Volatile so that hooks reading these fields without taking the lock see the
    // latest reference.
    /** Process-lifetime infrastructure; survives connection lifecycle events. */
    @Volatile internal var services: RuntimeServices? = null

    /** The connection currently occupying the proxy transport, or null. */
    @Volatile internal var session: ConnectionSession? = null

    /** Set once the process-owned services have opened and networking is registered. */
    @Volatile internal var initialized: Boolean = false

    /** Sticky terminal startup failure; retained only after rollback completes. */
    @Volatile private var initializationFailure: Throwable? = null

    /**
     * Counts nested vanilla disconnects: after two starts and one completion the depth is 1, and
     * `finishDisconnectedSession` keeps returning until it is back to 0.
     */
    private var vanillaDisconnectDepth = 0

    /**
     * The event name is the status text before its first space, so "mount.failed timeout" is
     * recorded as "mount.failed" with the full text under "diagnostic"; a status with no space
     * uses the whole string as the name.
     */
    private fun contentDiagnostics(diagnostics: ClientRuntimeDiagnostics): ContentDiagnostics =
        ContentDiagnostics { status ->
            diagnostics.record(
                EventLevel.INFO,
                status.substringBefore(' '),
                mapOf("diagnostic" to status),
            )
        }

    /** Recompute the live acquisition diagnostics without retaining the connect-time snapshot. */
    private fun instrumentationUnavailable(): String? {
        // An unavailable acquisition reports its own diagnostic, cut to 256 characters. Otherwise
        // the services' construction failure decides, and null means instrumentation is usable or
        // no services exist yet.
        if (!acquisition.available) return acquisition.diagnostic.take(256)
        return services?.diagnostics?.constructionFailure
    }

    /**
     * Open the process-owned collaborators exactly once.
     *
     * Runtime state lives in `.modulo` under the operator root.
     */
    fun initialize(gameDirectory: Path, platform: FabricClientPlatform, minecraft: Minecraft) {
        // Double-checked: the unlocked volatile read skips the lock once startup has succeeded,
        // and the second read inside the lock stops a racing caller from opening the services
        // twice.
        if (initialized) return
        synchronized(this) {
            if (initialized) return
            // A recorded terminal failure blocks any retry. A VirtualMachineError is rethrown as
            // it is, and any other failure is wrapped so the caller sees the earlier cause.
            initializationFailure?.let { failure ->
                if (failure is VirtualMachineError) throw failure
                throw IllegalStateException("Fabric runtime initialization previously failed", failure)
            }
            val root = resolveOperatorRoot(gameDirectory).resolve(".modulo")
            // Collects what startup opens so that `rollback` can release it if a later step
            // throws.
            val startup = FabricStartupOwnership()
            try {
                // A failure here is not fatal; content mounting retries it.
                runCatching { SnapshotRetirement.initializeVerifiedSnapshotNamespace() }
                    .onFailure { failure ->
                        logger.debug(
                            "Could not initialize the verified snapshot namespace; retrying when content mounts: {}",
                            failure.message,
                        )
                    }
                // Services receive the acquisition as it stood when startup began.
                val opened = openRuntimeServices(root, startup, platform, minecraft, acquisition)
                // Published before the hooks are registered, because every hook bails out while
                // `services` is null.
                services = opened
                val networking = registerNetworking()
                opened.networking = networking
                // Hands the unregister action to the startup owner so that a failure in the steps
                // after this one also removes the receivers.
                startup.networking = networking::close
                val diagnostics = opened.diagnostics
                val instrumentation = acquisition.instrumentation
                // A missing patch runtime still completes startup, but it is logged at WARN with
                // health "degraded" instead of "ready".
                diagnostics.record(
                    if (opened.patches == null) EventLevel.WARN else EventLevel.INFO,
                    "runtime.ready",
                    mapOf(
                        "health" to if (opened.patches == null) "degraded" else "ready",
                        "instrumentationMode" to acquisition.mode.take(64),
                        "instrumentationRetransform" to (instrumentation?.isRetransformClassesSupported ?: false),
                        "javaVersion" to System.getProperty("java.version", "unknown").take(64),
                        "minecraftVersion" to "26.2",
                        "moduloVersion" to
                            (FabricRuntime::class.java.`package`.implementationVersion ?: "dev")
                                .take(64),
                    ),
                )
                // Set only after every step above succeeded, so `onConfigurationInit` ignores
                // connections that arrive during a partial startup.
                initialized = true
            } catch (failure: Throwable) {
                // Clears the published state first, so hooks that fire during rollback find no
                // services or session.
                services = null
                session = null
                initialized = false
                // Only something thrown by `rollback` is stored as the sticky failure and
                // rethrown; if rollback returns normally, nothing is recorded and a later call may
                // try again.
                try {
                    startup.rollback(failure)
                } catch (terminal: Throwable) {
                    initializationFailure = terminal
                    throw terminal
                }
            }
        }
    }

    /**
     * Registers the proxy and server payload types for both directions of the configuration and
     * PLAY phases. It then claims the four global receivers and subscribes the connection
     * lifecycle hooks, returning a Registration that removes the receivers.
     */
    private fun registerNetworking(): Registration {
        PayloadTypeRegistry.clientboundConfiguration().register(ModuloProxyPayload.TYPE, ModuloProxyPayload.CODEC)
        PayloadTypeRegistry.serverboundConfiguration().register(ModuloProxyPayload.TYPE, ModuloProxyPayload.CODEC)
        PayloadTypeRegistry.clientboundPlay().register(ModuloProxyPayload.TYPE, ModuloProxyPayload.CODEC)
        PayloadTypeRegistry.serverboundPlay().register(ModuloProxyPayload.TYPE, ModuloProxyPayload.CODEC)
        PayloadTypeRegistry.clientboundConfiguration().register(ModuloServerPayload.TYPE, ModuloServerPayload.CODEC)
        PayloadTypeRegistry.serverboundConfiguration().register(ModuloServerPayload.TYPE, ModuloServerPayload.CODEC)
        PayloadTypeRegistry.clientboundPlay().register(ModuloServerPayload.TYPE, ModuloServerPayload.CODEC)
        PayloadTypeRegistry.serverboundPlay().register(ModuloServerPayload.TYPE, ModuloServerPayload.CODEC)

        // Captured by the Registration closure, so closing it only unregisters the receivers whose
        // registration already succeeded.
        var configurationProxy = false
        var configurationServer = false
        var playProxy = false
        var playServer = false
        val registered = Registration {
            // Each unregister runs through `attempt`, so one failure does not skip the rest;
            // `throwIfAny` reports the collected failures at the end.
            FabricRuntimeCloseFailures().apply {
                // Only receivers that were actually registered are unregistered.
                if (configurationProxy) attempt {
                    ClientConfigurationNetworking.unregisterGlobalReceiver(ModuloProxyPayload.TYPE)
                }
                if (configurationServer) attempt {
                    ClientConfigurationNetworking.unregisterGlobalReceiver(ModuloServerPayload.TYPE)
                }
                if (playProxy) attempt { ClientPlayNetworking.unregisterGlobalReceiver(ModuloProxyPayload.TYPE.id()) }
                if (playServer) attempt { ClientPlayNetworking.unregisterGlobalReceiver(ModuloServerPayload.TYPE.id()) }
                throwIfAny()
            }
        }
        try {
            // The register call returns false when another handler already owns the channel;
            // `check` turns that into IllegalStateException, and the catch below unregisters
            // whatever was claimed before it.
            check(
                ClientConfigurationNetworking.registerGlobalReceiver(ModuloProxyPayload.TYPE) { payload, context ->
                    configurationOwning(context.packetListener())?.configuration?.networkPayload(payload.bytes)
                },
            ) { "Another handler already owns modulo:proxy" }
            // Configuration payloads reach only the session whose configuration owns the packet
            // listener; payloads for any other listener are dropped.
            configurationProxy = true
            check(
                ClientConfigurationNetworking.registerGlobalReceiver(ModuloServerPayload.TYPE) { payload, context ->
                    configurationOwning(context.packetListener())?.configuration?.backendPayload(payload.bytes)
                },
            ) { "Another handler already owns modulo:server" }
            configurationServer = true
            // PLAY payloads are routed by response-sender identity instead of by listener; see
            // `playSessionOwning`.
            check(
                ClientPlayNetworking.registerGlobalReceiver(ModuloProxyPayload.TYPE) { payload, context ->
                    onNetworkPlayPayload(context.responseSender(), payload.bytes)
                },
            ) { "Another play handler already owns modulo:proxy" }
            playProxy = true
            check(
                ClientPlayNetworking.registerGlobalReceiver(ModuloServerPayload.TYPE) { payload, context ->
                    onBackendPlayPayload(context.responseSender(), payload.bytes)
                },
            ) { "Another play handler already owns modulo:server" }
            playServer = true

            // INIT may start a new session, so it runs through the locked `onConfigurationInit`.
            ClientConfigurationConnectionEvents.INIT.register { listener, _ -> onConfigurationInit(listener) }
            // START: the server's channel registration is in and configuration packets may be
            // sent, so REGISTER goes out and the standalone-admission deadline starts here.
            ClientConfigurationConnectionEvents.START.register { listener, _ ->
                configurationOwning(listener)?.configuration?.registrationReady()
                onConfigurationOutboundReady()
            }
            // With no owning session, the sync overlay is cleared only when no session exists at
            // all, so that an active connection's overlay is not wiped by an unrelated
            // configuration.
            ClientConfigurationConnectionEvents.COMPLETE.register { listener, _ ->
                val owner = configurationOwning(listener)
                if (owner == null) {
                    if (session == null) services?.syncOverlay?.clear()
                } else {
                    owner.configuration.complete()
                }
            }
            // The session is only marked here; `finishDisconnectedSession` ends it on a later
            // tick, once the client holds neither a level nor a connection.
            ClientConfigurationConnectionEvents.DISCONNECT.register { listener, game ->
                configurationOwning(listener)?.disconnectPending = true
                DisplacedConfigurationTicker.handleCloseNow(game)
            }
            // Each client tick first advances displaced configurations, then checks whether a
            // pending session can end.
            ClientTickEvents.END_CLIENT_TICK.register { game ->
                DisplacedConfigurationTicker.tick(game)
                finishDisconnectedSession(game)
            }

            // Both sinks are rebound to the new PLAY listener before the sender is recorded, so
            // payload routing starts only once frames have somewhere to go.
            ClientPlayConnectionEvents.JOIN.register { packetListener, sender, _ ->
                services?.syncOverlay?.clear()
                val current = session ?: return@register
                try {
                    current.networkTransport.bind(
                        packetListener,
                        { frame -> sender.sendPacket(ModuloProxyPayload(frame)) },
                        { advertisePlayAuthorities(sender) },
                    )
                    current.backendTransport.bind(packetListener, { frame -> sender.sendPacket(ModuloServerPayload(frame)) })
                } catch (failure: RuntimeException) {
                    logger.warn("Could not admit a modulo PLAY sender", failure)
                    requestPlayTransportDisconnect(current, "modulo PLAY sender could not be rebound")
                    return@register
                }
                current.playSender = sender
                current.network.channels.onPlayReady()
                current.backend.channels.onPlayReady()
            }
            // A session is marked pending when the proxy sink reports this listener disconnected,
            // or when the connection already closed while this listener was still installed,
            // before any bind.
            ClientPlayConnectionEvents.DISCONNECT.register { packetListener, _ ->
                session?.let { current ->
                    val beforeBindClose = !current.connection.isConnected &&
                        current.connection.packetListener === packetListener
                    if (current.networkTransport.disconnected(packetListener) || beforeBindClose) {
                        current.disconnectPending = true
                    }
                }
            }
        } catch (failure: Throwable) {
            // The Registration closes only the receivers flagged as registered.
            rollbackFabricRuntimeResources(
                failure,
                listOf(registered::close),
                null,
                emptyList(),
            )
        }
        return registered
    }

    /**
     * Called from the configuration INIT hook. A connection that differs from the active session's
     * connection tears the old session down and builds a new one, while a repeated INIT for the
     * same connection reuses its session.
     */
    private fun onConfigurationInit(listener: ClientConfigurationPacketListenerImpl) {
        val state = services ?: return
        val connection = configurationConnectionOrNull(listener)
        // With no reachable connection, `onConnectionEnded(null)` also clears the sync overlay
        // even when no session is present.
        if (connection == null) {
            // No connection is reachable from this listener; end the current session.
            onConnectionEnded(null)
            return
        }
        DisplacedConfigurationTicker.hold(connection.connection)
        // Captured before taking the lock; only the session lookup and replacement run under it.
        val entryChannel = captureConfigurationEntryChannel(listener)
        synchronized(this) {
            // Rechecks under the lock in case startup failed or services were replaced after the
            // unlocked read above.
            if (services !== state || !initialized) return@synchronized
            val active = session
            if (active?.connection !== connection.connection) {
                active?.let(::teardown)
            }
            val replacement = active
                ?.takeIf { it.connection === connection.connection }
                ?: newSession(state, connection)
            replacement.configuration.init(listener, entryChannel)
        }
    }

    /**
     * Null when there is no session or its configuration phase does not own this listener.
     */
    internal fun configurationOwning(listener: Any): ConnectionSession? =
        session?.takeIf { it.configuration.owns(listener) }

    /**
     * Proxy suspension is attempted through the channel router's sequencing. When the router
     * rejects it as stale, the backend sink and the recorded sender are left as they are.
     */
    @JvmStatic
    fun onNetworkPlayTransportSuspending(listener: ClientPacketListener) {
        val current = session ?: return
        if (!current.network.channels.suspendPlaySequencing {
                current.networkTransport.suspend(listener)
            }
        ) {
            logger.debug("Ignored a stale proxy PLAY sender suspension")
            return
        }
        current.backendTransport.suspend(listener)
        // Clearing the sender stops PLAY payload routing until a later JOIN records a new one.
        current.playSender = null
    }

    @JvmStatic
    fun onConfigurationOutboundReady() {
        services ?: return
        // Only the session read takes the lock; `outboundReady` runs after the lock is released.
        synchronized(this) { session }?.configuration?.outboundReady()
    }

    /**
     * Returns false when services are absent or no session owns the listener; otherwise the owning
     * configuration's answer is returned.
     */
    @JvmStatic
    fun onConfigurationFinishRequested(
        listener: ClientConfigurationPacketListenerImpl,
        packet: ClientboundFinishConfigurationPacket,
    ): Boolean = synchronized(this) {
        services ?: return@synchronized false
        configurationOwning(listener)?.configuration?.finishRequested(listener, packet) ?: false
    }

    /**
     * Runs under the object lock from `onConfigurationInit`. It builds one connection's scope,
     * server data packs, thread scheduler, two PLAY frame sinks, channel core and slice activator.
     * It then publishes the session and binds the data-pack bridge to it.
     */
    private fun newSession(state: RuntimeServices, origin: ConfigurationConnection): ConnectionSession {
        val endpoint = origin.endpoint
        val connection = origin.connection
        val disconnect = origin.disconnect
        val number = connectionSequence.incrementAndGet()
        val scope = state.processScope.child(ScopeKind.CONNECTION, ScopeId("connection:$number"))
        val serverData = ConnectionServerDataPacks(number)
        val schedulers = ClientThreadScheduler(
            state.platform.clientThread,
            state.deadlines,
        )
        // The terminalFailure callbacks read `created`, which is assigned only once the session is
        // built; a sink reporting ambiguity before then would throw
        // UninitializedPropertyAccessException.
        lateinit var created: ConnectionSession
        // The proxy sink is created with its default queuing; an unrecoverable sink failure
        // requests a disconnect of the whole PLAY transport.
        val network = RebindableClientPlayFrameSink(
            terminalFailure = { failure ->
                logger.error("modulo proxy PLAY transport became ambiguous and was retired", failure)
                requestPlayTransportDisconnect(created, "modulo proxy PLAY transport failed")
            },
        )
        // Unlike the proxy sink, the server sink is created with queueWhileUnbound = false.
        val server = RebindableClientPlayFrameSink(
            queueWhileUnbound = false,
            terminalFailure = { failure ->
                logger.error("modulo server PLAY transport became ambiguous and was retired", failure)
                requestPlayTransportDisconnect(created, "modulo server PLAY transport failed")
            },
        )
        // One channel core is shared by both routers and by the slice activator; its warnings go
        // to the runtime logger.
        val core = ClientChannelCore { message, throwable ->
            if (throwable == null) logger.warn(message) else logger.warn(message, throwable)
        }
        // Each session gets its own activator, built from that session's scope, and the
        // instrumentation status is taken once, at session creation.
        val servers = LoadedSlices(
            scope,
            state.platform.native,
            schedulers,
            schedulers,
            endpoint.display(),
            { id ->
                FabricExtensionLogger(
                    LoggerFactory.getLogger("modulo/${id.packageId.value}"),
                )
            },
            core,
            state.patches,
            ContentSwitch(
                state.platform.minecraftClient,
                serverData,
                contentDiagnostics(state.diagnostics),
            ),
            state.platform.shutdownWait(),
            instrumentationUnavailable(),
            acquisition.instrumentation,
            state.clientData,
            state.platform.surfaceSinks(),
            { name, fields -> state.diagnostics.record(EventLevel.INFO, name, fields) },
        )
        // Both authority sessions share the core and the activator, but each has its own router
        // over its own sink, its own mount timing and a disconnect action wrapped for PLAY.
        created = ConnectionSession(
            state,
            endpoint,
            connection,
            disconnect,
            scope,
            ServerTagAuthority.arm(),
            serverData,
            network,
            server,
            core,
            servers,
            AuthoritySession(
                name = "proxy",
                channels = ClientChannelRouter(core, network, { message, throwable ->
                    if (throwable == null) logger.warn(message) else logger.warn(message, throwable)
                }, ClientPlayDisconnect(disconnect)),
                activator = servers,
                wire = WireKind.PROXY,
                mountTiming = MountTiming(),
            ),
            AuthoritySession(
                name = "server",
                channels = ClientChannelRouter(core, server, { message, throwable ->
                    if (throwable == null) logger.warn(message) else logger.warn(message, throwable)
                }, ClientPlayDisconnect(disconnect)),
                activator = servers,
                wire = WireKind.SERVER,
                mountTiming = MountTiming(),
            ),
            ClientTrust.Gate(state.platform.minecraftClient, connection, origin.serverData, origin.parentScreen),
        )
        // The session is published before the bridge is bound, while the lock is still held by the
        // caller.
        session = created
        ClientDataPackBridge.bind(serverData)
        return created
    }

    private fun onNetworkPlayPayload(sender: Any, bytes: ByteArray) {
        playSessionOwning(sender)?.network?.channels?.dispatch(bytes)
    }

    private fun onBackendPlayPayload(sender: Any, bytes: ByteArray) {
        playSessionOwning(sender)?.backend?.channels?.dispatch(bytes)
    }

    /**
     * Compared by identity; a session whose `playSender` is null matches no sender.
     */
    internal fun playSessionOwning(sender: Any): ConnectionSession? =
        session?.takeIf { it.playSender === sender }

    @JvmStatic
    fun onVanillaDisconnectStarted() {
        vanillaDisconnectDepth += 1
    }

    @JvmStatic
    fun onVanillaDisconnectComplete() {
        // An unbalanced completion throws before the depth is changed, so the counter never drops
        // below 0.
        check(vanillaDisconnectDepth > 0) { "Unbalanced vanilla disconnect completion" }
        vanillaDisconnectDepth -= 1
        finishDisconnectedSession(Minecraft.getInstance())
    }

    /**
     * A session ends only when no vanilla disconnect is in progress, the client has neither a
     * level nor a connection, and the session is either marked pending or its connection is no
     * longer connected.
     */
    private fun finishDisconnectedSession(game: Minecraft) {
        // Nothing ends while a vanilla disconnect is still in progress.
        if (vanillaDisconnectDepth != 0) return
        val current = session ?: return
        if (game.level != null || game.connection != null) return
        if (current.disconnectPending || !current.connection.isConnected) {
            onConnectionEnded(current)
        }
    }

    /**
     * `expected` names the session the caller means to end; null forces an end. The claim, meaning
     * the teardown ticket plus clearing `session`, happens under the lock, and the transport
     * closes and teardown run after it is released.
     */
    private fun onConnectionEnded(expected: ConnectionSession?) {
        // The overlay is cleared for a forced end, and also whenever a session was actually
        // claimed.
        var clearSyncLine = expected == null
        val pending = synchronized(this) {
            val current = endableSession(session, expected) ?: return@synchronized null
            val state = services ?: return@synchronized null
            val claim = PendingConnectionTeardown(current, state, state.teardowns.begin())
            session = null
            clearSyncLine = true
            claim
        }
        if (clearSyncLine) services?.syncOverlay?.clear()
        if (pending == null) return
        try {
            // Close both PLAY transports before tearing the session down.
            pending.session.networkTransport.close()
            pending.session.backendTransport.close()
            pending.session.playSender = null
            teardown(pending.session, pending.state, pending.ticket)
        } catch (failure: Throwable) {
            pending.ticket.finish(failure)
            throw failure
        }
    }

    /**
     * Closing the runtime delegates to `closeRuntime`.
     */
    override fun close() = closeRuntime()

    /** Channel routing and mount state for one wire. */
    internal class AuthoritySession(
        val name: String,
        val channels: ClientChannelRouter,
        val activator: LoadedSlices,
        val wire: WireKind,
        val mountTiming: MountTiming,
    ) {
        // Replaced as a whole reference, so a reader's snapshot is never partly updated.
        @Volatile
        private var runtimeState: AuthorityRuntimeState = AuthorityRuntimeState()

        @Volatile
        var observed = false

        /** The outcome of the preceding connection's profile clear. */
        var previousProfileCleared: CompletableFuture<Void> = CompletableFuture.completedFuture(null)

        // Also starts completed, for the same reason.
        var entrySettled: CompletableFuture<Void> = CompletableFuture.completedFuture(null)

        fun snapshotRuntimeState(): AuthorityRuntimeState = runtimeState

        fun publishRuntimeState(next: AuthorityRuntimeState) {
            runtimeState = next
        }
    }

    /** State owned by one server connection. */
    internal class ConnectionSession(
        services: RuntimeServices,
        val endpoint: EndpointIdentity,
        val connection: Connection,
        val disconnect: (String) -> Unit,
        val connectionScope: RuntimeScope,
        val tagAuthority: ServerTagAuthority.Lease,
        val dataPacks: ConnectionServerDataPacks,
        val networkTransport: RebindableClientPlayFrameSink,
        val backendTransport: RebindableClientPlayFrameSink,
        val channelCore: ClientChannelCore,
        val activator: LoadedSlices,
        val network: AuthoritySession,
        val backend: AuthoritySession,
        val trust: ClientTrust.Gate,
    ) {
        /**
         * Atomic, so the disconnect request can be recorded from callbacks that run on any thread.
         */
        val playTransportDisconnectRequested = AtomicBoolean()

        /** Set once the connection has been seen disconnecting; the session ends on a later idle tick. */
        @Volatile
        var disconnectPending: Boolean = false

        /**
         * Each session owns its own configuration phase; the configuration receivers and events
         * reach it through `configurationOwning`.
         */
        val configuration = ConfigurationPhase(services, this)

        /** The PLAY sender bound on JOIN; cleared when the transport suspends or closes. */
        @Volatile var playSender: Any? = null
    }

    /**
     * Carries a claimed teardown out of the lock, so the transports can be closed and the session
     * torn down without holding it.
     */
    private data class PendingConnectionTeardown(
        val session: ConnectionSession,
        val state: RuntimeServices,
        val ticket: FabricTeardownTracker.Ticket,
    )

    /** The client-scoped services that survive repeated joins. */
    internal class RuntimeServices(
        val productionCache: ContentAddressedCache,
        val clientData: ClientExtensionStores,
        val platform: FabricClientPlatform,
        val diagnostics: ClientRuntimeDiagnostics,
        val worker: ExecutorService,
        val deadlines: ScheduledThreadPoolExecutor,
        val teardowns: FabricTeardownTracker,
        val processScope: RuntimeScope,
        val patches: SiteRuntime?,
    ) {
        /**
         * Set right after `registerNetworking` returns; the startup owner also holds its close
         * action for rollback.
         */
        var networking: Registration? = null

        /**
         * May be null; every clear call here uses a safe call, so a missing overlay is skipped.
         */
        var syncOverlay: ClientSyncOverlay? = null
    }
}
