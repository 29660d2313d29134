/*
 * Keeps the client extension packages a connection has loaded, together with their shared library
 * loaders and each wire's current content offer, and serializes every change to them behind one
 * lock and a transitioning flag. activate checks an offer, runs an Apply transition and parks the
 * result in pendingAdmission, and configurationFinished then admits that result or rolls it back.
 * Every teardown path unloads packages newest first and closes mounts. Each loader and cache lease
 * is closed only once native callbacks and all earlier cleanups have finished, and pendingCleanups
 * keeps those cleanups in order. Runtime shutdown needs three calls in order:
 * beginRuntimeShutdown, closeRuntimeShutdownScope, then finishRuntimeShutdownAfterPatchClose.
 */
package dev.marrow.modulo.fabric.internal.activation

import dev.marrow.modulo.client.ClientSlice
import dev.marrow.modulo.common.BuildId
import dev.marrow.modulo.common.ClosingContext
import dev.marrow.modulo.common.DeactivationReason
import dev.marrow.modulo.common.DeliveryScheduler
import dev.marrow.modulo.common.ExtensionIdentity
import dev.marrow.modulo.common.ExtensionLogger
import dev.marrow.modulo.common.PackageId
import dev.marrow.modulo.common.PlatformAccess
import dev.marrow.modulo.common.Scheduler
import dev.marrow.modulo.common.ScopeId
import dev.marrow.modulo.common.ScopeKind
import dev.marrow.modulo.common.TargetSlice
import dev.marrow.modulo.fabric.internal.channel.ClientChannelRegistryFactory
import dev.marrow.modulo.fabric.internal.content.ClientSessionResidue
import dev.marrow.modulo.fabric.internal.content.CollectedContentFactories
import dev.marrow.modulo.fabric.internal.content.ContentFactoryCollector
import dev.marrow.modulo.fabric.internal.content.ContentSwitch
import dev.marrow.modulo.fabric.internal.engine.ActivationOutcome
import dev.marrow.modulo.fabric.internal.engine.CachedContent
import dev.marrow.modulo.fabric.internal.engine.CachedDelta
import dev.marrow.modulo.fabric.internal.engine.CachedLibrary
import dev.marrow.modulo.fabric.internal.engine.CachedPack
import dev.marrow.modulo.fabric.internal.engine.CachedSlice
import dev.marrow.modulo.fabric.internal.engine.MountTiming
import dev.marrow.modulo.fabric.internal.engine.WireKind
import dev.marrow.modulo.fabric.internal.live.ClientLiveLane
import dev.marrow.modulo.fabric.internal.platform.ShutdownWait
import dev.marrow.modulo.fabric.internal.storage.ClientExtensionStores
import dev.marrow.modulo.kernel.lifecycle.RuntimeScope
import dev.marrow.modulo.kernel.lifecycle.derivedScopeId
import dev.marrow.modulo.protocol.client.SyncBlobKind
import dev.marrow.modulo.protocol.client.SyncPackageIdentity
import dev.marrow.modulo.protocol.client.SyncProfileOffer
import dev.marrow.modulo.protocol.internal.configuration.ConfigurationTerminal
import dev.marrow.modulo.protocol.metadata.DependencyDrift
import dev.marrow.modulo.protocol.metadata.SliceManifest
import dev.marrow.weave.PlanBuild
import dev.marrow.weave.PlanOwner
import dev.marrow.weave.WeaveException
import dev.marrow.weave.engine.sites.ModuleSites
import dev.marrow.weave.engine.sites.Mounted
import dev.marrow.weave.engine.sites.SiteRuntime
import java.lang.instrument.Instrumentation
import java.lang.reflect.InvocationTargetException
import java.time.Duration
import java.util.EnumMap
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.zip.ZipException
import org.slf4j.LoggerFactory

/**
 * Owns the client extensions this connection loaded: their class loaders, lifecycle scopes,
 * mounts and bindings, and each [WireKind]'s current content offer, all under one lock.
 * Activation verifies the offered content, unloads what the wire no longer offers, loads and
 * links the new packages, switches content and then activates them; a failure rolls the
 * transition back. An unload that cannot be proven leaves the connection uncertain, and it
 * then loads nothing more.
 */
internal class LoadedSlices(
    /** This connection's scope; loaded packages live under a profile child of it. */
    private val connectionScope: RuntimeScope,
    private val native: PlatformAccess,
    private val clientScheduler: Scheduler,
    private val renderScheduler: Scheduler,
    private val serverIdentity: String,
    private val loggers: (ExtensionIdentity) -> ExtensionLogger,
    private val channelRegistries: ClientChannelRegistryFactory,
    private val weave: SiteRuntime?,
    private val contentSwitch: ContentSwitch,
    private val shutdownWait: ShutdownWait,
    private val instrumentationUnavailable: String?,
    private val instrumentation: Instrumentation?,
    private val clientData: ClientExtensionStores?,
    /** Builds the live-surface sinks; without it no live lane is opened. */
    private val surfaceSinks: ClientLiveLane.SurfaceSinkFactory?,
    private val siteEvent: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    /** Parent of every extension and library loader. */
    private val parentLoader = LoadedSlices::class.java.classLoader
    // Guards every mutable field below. activate holds it for its whole transition. The other
    // transition methods hold it only to claim or release the transitioning flag and to touch the
    // maps, so their slow unload and content work runs outside it.
    private val lock = Any()
    private val runtimeLogger = LoggerFactory.getLogger("modulo")
    // Insertion order is load order. Unloads walk it reversed so dependents go before what they
    // depend on, and unloadClosure returns its ids in this same order.
    private val loaded = LinkedHashMap<PackageId, LoadedPackage>()
    // Keyed by library digest and shared by every package that declares that digest. An entry
    // stays until no loaded package declares it, or until runtime shutdown clears the whole map.
    private val libraries = LinkedHashMap<String, LibraryBacking>()
    // Holds at most one offer per wire, along with the content leases that offer owns. Those
    // leases are closed when the offer is replaced or removed, except for any lease the
    // replacement still holds.
    private val wires = EnumMap<WireKind, WireOffer>(WireKind::class.java)
    // Opened lazily by the first Apply, and cleared by closePackagesScope or at the end of runtime
    // shutdown.
    private var packagesScope: RuntimeScope? = null
    private var liveLane: ClientLiveLane? = null
    // The content union currently in force and its verification. A null verified value makes
    // restoreContent only release the mirror instead of switching back.
    private var content = ContentState(CachedContent.NONE, verified = null)
    // Set by a successful activate and cleared by configurationFinished for the same wire or by
    // unloadAll. While it is set, activate refuses any new offer.
    private var pendingAdmission: Transition? = null
    // True while one transition or the runtime shutdown owns this object. Because the monitor is
    // reentrant, this flag also turns away a same-thread callback that arrives during activate.
    private var transitioning = false
    // Replaced with a fresh future whenever a transition starts and completed when it ends, so
    // beginRuntimeShutdown can wait for the transition in flight.
    private var transitionCompletion = CompletableFuture.completedFuture<Void?>(null)
    // Holds one completion per package cleanup that is still pending. closeAfterDrains makes each
    // new cleanup wait for every entry already here, and activate refuses offers while any entry
    // remains.
    private val pendingCleanups = LinkedHashSet<CompletableFuture<Void?>>()
    // The first unprovable state, such as a mount that could not close. While it is set, activate
    // rejects every offer with this text.
    private var uncertainDetail: String? = null
    private var runtimeShutdownRequested = false
    // The packages frozen by beginRuntimeShutdown. Their scopes are closed by
    // closeRuntimeShutdownScope and their resources by finishRuntimeShutdownAfterPatchClose.
    private var runtimeShutdownPackages: List<LoadedPackage> = emptyList()
    private var runtimeShutdownCleanup: CompletableFuture<Void?>? = null
    // Starts completed, so a shutdown with no packages has nothing to drain.
    private var runtimeShutdownNativeDrain: CompletableFuture<Void?> =
        CompletableFuture.completedFuture(null)
    // A failure from closeRuntimeShutdownScope, kept so that finishRuntimeShutdownAfterPatchClose
    // can report it together with its own failures.
    private var runtimeShutdownHookFailure: Throwable? = null

    /**
     * Activates [slices] (verified cache leases, inventory order) as the connection's
     * client extensions. [wire] is the stream the offer came from. [timing], when supplied,
     * is stamped around activation.
     */
    fun activate(
        wire: WireKind,
        offer: SyncProfileOffer,
        slices: List<CachedSlice>,
        offered: CachedContent,
        timing: MountTiming? = null,
    ): ActivationOutcome = synchronized(lock) {
        // Content leases are kept apart because, on success, the wire offer takes them over. Slice
        // and library leases are instead handed to packages and library backings or closed inside
        // Apply.
        val contentLeases = offered.packs.mapNotNull(CachedPack::cacheLease) +
            listOfNotNull(offered.registryDelta?.cacheLease)
        // Every lease in the offer is owned here until handed on. Each early refusal below goes
        // through rejected, which closes all of them, so no refusal leaks a cache lease.
        val leases = slices.mapNotNull(CachedSlice::cacheLease) +
            offered.libraries.mapNotNull(CachedLibrary::cacheLease) + contentLeases
        // Refusals are checked in a fixed order: shutdown first, then an uncertain connection,
        // then a transition or cleanup still in flight, then an offer that was never settled.
        if (runtimeShutdownRequested) return@synchronized rejected(leases, "the client is shutting down")
        uncertainDetail?.let { return@synchronized rejected(leases, it) }
        if (transitioning || pendingCleanups.isNotEmpty()) {
            return@synchronized rejected(leases, "a transition is still in flight on this connection")
        }
        if (pendingAdmission != null) {
            return@synchronized rejected(
                leases,
                "the previous offer on this connection was neither admitted nor rolled back",
            )
        }
        // An offer with no slices, packs, libraries or registry delta is the only offer accepted
        // when target definitions cannot be captured.
        val empty = slices.isEmpty() && offered.registryDelta == null &&
            offered.packs.isEmpty() && offered.libraries.isEmpty()
        instrumentationUnavailable?.let { reason ->
            if (!empty) {
                return@synchronized rejected(
                    leases,
                    "the offer carries extensions but effective target definitions cannot be captured: $reason",
                )
            }
        }
        // Maps each CLIENT_SLICE entry to its package identity through packageIndex. An entry
        // without an index throws an IllegalStateException instead of being skipped.
        val expectedSlices = offer.entries
            .filter { it.kind == SyncBlobKind.CLIENT_SLICE }
            .map { offer.packages[it.packageIndex ?: error("Required value was null.")] }
        // The check is plain list equality, so order counts as well as membership. For example, an
        // offer listing a then b, paired with slices b then a, is refused.
        if (slices.map(CachedSlice::expectedIdentity) != expectedSlices) {
            return@synchronized rejected(leases, "client slices do not exactly match the offered package inventory")
        }
        // A package already loaded at the offered build is kept; one loaded at a different
        // build refuses the offer.
        val loading = ArrayList<CachedSlice>()
        // If the offer brings a at build X and b at build Y while a is already loaded at X, only b
        // goes into loading. If a were loaded at some other build Z, the whole offer would be
        // refused.
        for (slice in slices) {
            val id = slice.expectedIdentity.packageId
            val current = loaded[id]
            if (current == null) {
                loading += slice
                continue
            }
            if (current.buildId != slice.expectedIdentity.buildId) {
                return@synchronized rejected(
                    leases,
                    "${id.value} is installed at two builds: ${current.buildId.value.take(12)} on the " +
                        "${current.wire.name.lowercase()} and ${slice.expectedIdentity.buildId.value.take(12)} " +
                        "(${slice.expectedIdentity.artifactBasename}) on the ${wire.name.lowercase()}; " +
                        "install the same jar on the proxy and the backend",
                )
            }
        }
        // Membership is decided by package id alone, because a build mismatch was already refused
        // above.
        val offeredIds = slices.mapTo(LinkedHashSet()) { it.expectedIdentity.packageId }
        // Packages this same wire loaded earlier but no longer offers are unloaded, along with
        // every loaded package that depends on them, including packages that came from the other
        // wire.
        val unloading = unloadClosure(
            loaded.values
                .filter { it.wire == wire && it.packageId !in offeredIds }
                .map(LoadedPackage::packageId),
        )
        // Only the server stream carries the registry delta; a proxy offer keeps the one
        // the server stream established.
        val opposite = wires[other(wire)]
        // If the server stream's offer has no delta, the result is null even when an earlier delta
        // existed. For a proxy offer, the delta comes from the server's stored offer, or is null
        // when there is none.
        val registryDelta = when {
            wire == WireKind.SERVER -> offered.registryDelta
            opposite != null -> opposite.content.registryDelta
            else -> null
        }
        // The opposite wire's content comes first, so on a duplicate pack owner or library digest
        // the entry already in place wins over the newly offered one.
        val union = unionContent(
            registryDelta = registryDelta,
            sources = listOfNotNull(opposite?.content, offered),
        )
        // Verification happens before any state changes, so a rejected union leaves the loaded
        // packages, the offers and the content untouched.
        val verified = try {
            contentSwitch.verify(union)
        } catch (failure: Exception) {
            return@synchronized rejected(leases, "content stage rejected: ${failure.message ?: failure.javaClass.simpleName}")
        }

        // Saved so that a later rollBack can put back this wire's previous offer and the content
        // that was in force before this transition.
        val previousWire = wires[wire]
        val previousContent = content
        val started = System.nanoTime()
        transitioning = true
        transitionCompletion = CompletableFuture()
        try {
            // Apply reads and writes loaded, libraries and packagesScope directly, which it can do
            // only because this whole call holds the lock.
            when (val result = Apply(wire, slices, loading, unloading, offered, union, verified, contentLeases, timing).run()) {
                is Applied.Failed -> ActivationOutcome.Failed(result.diagnostic)
                is Applied.Done -> {
                    // The new offer takes over the content leases. Only the old offer's leases
                    // that are not reused by the new one are closed, and the check uses list
                    // containment.
                    wires[wire] = WireOffer(offered, contentLeases)
                    previousWire?.let { old -> closeLeases(old.leases.filterNot { it in contentLeases }) }
                    content = ContentState(union, verified)
                    // The transition stays pending until configurationFinished reports a terminal
                    // state for this wire. Until then, further offers are refused.
                    pendingAdmission = Transition(wire, result.loadedNow, previousWire, previousContent)
                    val loadedNowIds = result.loadedNow.mapTo(HashSet(), LoadedPackage::packageId)
                    // Retained lists every loaded package that this call did not load. That
                    // includes reused packages from this offer and packages from the other wire.
                    ActivationOutcome.Active(
                        loaded = result.loadedNow.map { it.packageId.value },
                        unloaded = unloading.map(PackageId::value),
                        retained = loaded.keys.filterNot(loadedNowIds::contains).map(PackageId::value),
                        packageCount = loaded.size,
                        packsReloaded = result.packsReloaded,
                        packsIn = result.packsIn,
                        packsOut = result.packsOut,
                        durationNanos = System.nanoTime() - started,
                    )
                }
            }
        } finally {
            // Runs even when Apply throws, so an escaping error cannot leave the connection
            // blocked as transitioning.
            transitioning = false
            transitionCompletion.complete(null)
        }
    }

    /** Outcome of handling a terminal configuration state for one wire. */
    sealed interface Settled {
        /** Nothing was changed. */
        data object Kept : Settled

        /** A pending transition was refused and its packages were unloaded. */
        data object RolledBack : Settled

        /** The wire's offer and packages were removed; [outcome] describes the change. */
        data class Emptied(val outcome: ActivationOutcome.Active) : Settled
    }

    /**
     * Settles one wire's pending transition once its configuration reaches a terminal state.
     * Active admits it; failed or closed rolls it back; vanilla rolls it back and removes
     * this wire's offer and packages.
     */
    fun configurationFinished(wire: WireKind, terminal: ConfigurationTerminal): Settled {
        // The second also runs even when nothing was pending. An ACTIVE state therefore returns
        // Kept after dropping a matching pending transition, which admits it. Any other state
        // claims the transitioning flag before the lock is released.
        val pending = synchronized(lock) {
            if (runtimeShutdownRequested || transitioning) return Settled.Kept
            pendingAdmission?.takeIf { it.wire == wire }?.also { pendingAdmission = null }
                .also {
                    if (terminal == ConfigurationTerminal.ACTIVE) return Settled.Kept
                    transitioning = true
                    transitionCompletion = CompletableFuture()
                }
        }
        return try {
            when (terminal) {
                ConfigurationTerminal.ACTIVE -> Settled.Kept
                ConfigurationTerminal.FAILED, ConfigurationTerminal.CLOSED -> {
                    // A failed or closed configuration with nothing pending for this wire changes
                    // nothing.
                    if (pending == null) Settled.Kept else {
                        rollBack(pending)
                        Settled.RolledBack
                    }
                }
                ConfigurationTerminal.VANILLA -> {
                    // The pending transition is undone first, so emptyOffer then removes only what
                    // the wire had before it. When no offer or package remains to remove, the
                    // result reports only whether a rollback happened.
                    if (pending != null) rollBack(pending)
                    emptyOffer(wire)?.let(Settled::Emptied)
                        ?: if (pending == null) Settled.Kept else Settled.RolledBack
                }
            }
        } finally {
            // Cleared under the lock so a concurrent activate or beginRuntimeShutdown sees a
            // consistent flag and completion.
            synchronized(lock) {
                transitioning = false
                transitionCompletion.complete(null)
            }
        }
    }

    /** The backend is gone: only the proxy's content remains. */
    fun backendLeft() {
        synchronized(lock) {
            if (runtimeShutdownRequested || transitioning) return
            transitioning = true
            transitionCompletion = CompletableFuture()
        }
        try {
            // Releases the registry mirror first. A failure there only marks the connection
            // uncertain and does not stop the recomputation.
            releaseRegistries()
            val remaining = synchronized(lock) { wires[WireKind.PROXY]?.content }
            // No registry delta is passed, because only the server stream carries one and that
            // stream has ended.
            val union = unionContent(registryDelta = null, sources = listOfNotNull(remaining))
            // A union that fails verification is stored with a null verified value. This method
            // only records the union and switches no content.
            val verified = runCatching { contentSwitch.verify(union) }.getOrNull()
            synchronized(lock) {
                content = ContentState(union, verified)
            }
        } finally {
            synchronized(lock) {
                transitioning = false
                transitionCompletion.complete(null)
            }
        }
    }

    /** The connection closed: unload every package in reverse load order. */
    fun unloadAll(reason: DeactivationReason) {
        // The package list is taken and pendingAdmission dropped under the same lock that claims
        // the transition, so no other transition can change the list before the unload.
        val packages = synchronized(lock) {
            if (runtimeShutdownRequested || transitioning) return
            transitioning = true
            transitionCompletion = CompletableFuture()
            pendingAdmission = null
            loaded.values.toList()
        }
        try {
            val failures = ProfileShutdownFailures()
            val context = ClosingContext(reason)
            // Content is retired before the packages go. If retirement throws, the connection is
            // also marked uncertain, and the failure is recorded in the same collector as the
            // later steps.
            failures.attempt(::retireContent)
            // Newest first, so each dependent package is unloaded before any package it depends
            // on.
            unloadPackages(packages.asReversed(), context, failures)
            synchronized(lock) {
                // Each offer's leases are closed newest first, and a close that fails is ignored.
                wires.values.forEach { closeLeases(it.leases) }
                wires.clear()
            }
            closePackagesScope(context, failures)
            // Any recorded failure is reported only after the package scope has been closed.
            failures.throwIfAny()
        } finally {
            synchronized(lock) {
                transitioning = false
                transitionCompletion.complete(null)
            }
        }
    }

    /** Current client native-close obligations retained by loaded or scheduled packages. */
    fun outstandingNativeCloses(): List<NativeLifecycle.OutstandingClose> {
        val packages = synchronized(lock) {
            // Once runtime shutdown has frozen its package list, that list is reported even though
            // the packages may still be in loaded. Otherwise the currently loaded packages are
            // used.
            runtimeShutdownPackages.ifEmpty { loaded.values.toList() }
        }
        return packages.flatMap { it.nativeLifecycle.outstandingCloses() }
    }

    /**
     * Waits for any transition or cleanup in flight, then freezes this runtime and starts
     * draining the packages' native callbacks; returns that drain.
     */
    fun beginRuntimeShutdown(): CompletableFuture<Void?> {
        // An interrupt received while waiting is remembered and restored just before the method
        // returns, so the wait itself is not cut short.
        var interrupted = false
        while (true) {
            val pending = synchronized(lock) {
                // A second call returns the same drain future instead of starting a new shutdown.
                if (runtimeShutdownRequested) return runtimeShutdownNativeDrain
                // Pending cleanups take priority. Shutdown waits until all of them settle, then
                // loops and checks everything again.
                if (pendingCleanups.isNotEmpty()) {
                    CompletableFuture.allOf(*pendingCleanups.toTypedArray())
                } else if (!transitioning) {
                    // Once this flag is set, every other public operation returns without acting,
                    // and it is never reset.
                    runtimeShutdownRequested = true
                    val packages = loaded.values.toList()
                    // With nothing loaded, no cleanup is registered and the later steps have
                    // nothing to do.
                    if (packages.isEmpty()) return CompletableFuture.completedFuture(null)
                    // Stays set until finishRuntimeShutdownAfterPatchClose, so no transition can
                    // start between the three shutdown calls.
                    transitioning = true
                    // Registered as a pending cleanup so that any later closeAfterDrains waits for
                    // the shutdown to finish. It is completed by finishCleanup at the end of
                    // finishRuntimeShutdownAfterPatchClose.
                    runtimeShutdownCleanup = startCleanup()
                    runtimeShutdownPackages = packages
                    runtimeShutdownNativeDrain = nativeDrainOf(packages)
                    return runtimeShutdownNativeDrain
                } else {
                    transitionCompletion
                }
            }
            // If shutdownWait gives up before the awaited future is done, a completed future is
            // returned and shutdown is not marked as started.
            if (!shutdownWait.pumpUntil(pending::isDone, { null }) {
                    "a transition already in flight for $serverIdentity is still unwinding"
                }
            ) {
                if (interrupted) Thread.currentThread().interrupt()
                return CompletableFuture.completedFuture(null)
            }
            // get is called only to surface a failure, which is logged. The outer loop then checks
            // the state again, because another transition or cleanup may have started in the
            // meantime.
            while (true) {
                try {
                    pending.get()
                } catch (_: InterruptedException) {
                    interrupted = true
                    continue
                } catch (failure: ExecutionException) {
                    runtimeLogger.error("modulo preceding unload failed", failure.cause ?: failure)
                }
                if (interrupted) Thread.currentThread().interrupt()
                break
            }
        }
    }

    /**
     * Closes the extension scopes and the package scope of a runtime shutdown; their
     * resources are released later by [finishRuntimeShutdownAfterPatchClose].
     */
    fun closeRuntimeShutdownScope() {
        // Empty when beginRuntimeShutdown found nothing loaded, or when it has not run yet.
        val packages = synchronized(lock) { runtimeShutdownPackages }
        if (packages.isEmpty()) return
        val failures = ProfileShutdownFailures()
        val context = ClosingContext(DeactivationReason.RUNTIME_SHUTDOWN)
        // Only scopes are closed here. The loaders, mounts and leases stay in place until the
        // bytecode has been restored.
        packages.asReversed().forEach { pkg ->
            failures.attempt { pkg.extensionScope.closeWith(context) }
        }
        synchronized(lock) { packagesScope }?.let { scope ->
            failures.attempt { scope.closeWith(context) }
        }
        // Overwrites any earlier value. The failure is stored rather than thrown, so the caller
        // can go on to restore the bytecode.
        runtimeShutdownHookFailure = failures.failureOrNull()
    }

    /** Closes JVM resources only after the native drain and bytecode restoration have both completed. */
    fun finishRuntimeShutdownAfterPatchClose() {
        val packages = synchronized(lock) {
            // Both preconditions throw an IllegalStateException. Resources must not be released
            // while native callbacks could still enter a package.
            if (!runtimeShutdownRequested) error("runtime shutdown was not started")
            if (!runtimeShutdownNativeDrain.isDone) {
                error("native callbacks have not drained before runtime shutdown finalization")
            }
            val selected = runtimeShutdownPackages.takeIf(List<LoadedPackage>::isNotEmpty) ?: return
            // The packages leave loaded under the lock before their resources close, so no later
            // snapshot of loaded can include a package whose loader is closing.
            selected.forEach { loaded.remove(it.packageId) }
            selected
        }
        val terminal = runCatching {
            val failures = ProfileShutdownFailures()
            // The failure saved from closing the scopes is recorded first and is reported together
            // with any failure from the steps below.
            runtimeShutdownHookFailure?.let { failure ->
                failures.attempt { throw failure }
            }
            runtimeShutdownHookFailure = null
            packages.asReversed().forEach { pkg ->
                closePackageResources(pkg, failures)
            }
            val closingLibraries = synchronized(lock) {
                // Every library is closed here, whether or not a package still declares it,
                // because no package will stay loaded.
                libraries.values.toList().also { libraries.clear() }
            }
            closingLibraries.asReversed().forEach { library ->
                closeLibraryResources(library, failures)
            }
            val leases = synchronized(lock) {
                // Offers are taken out of the map under the lock, and their leases are then closed
                // newest first within each offer outside the lock.
                wires.values.toList().also { wires.clear() }
            }
            leases.forEach { offer -> offer.leases.asReversed().forEach { failures.attempt(it::close) } }
            failures.throwIfAny()
        }.exceptionOrNull()
        val completion = synchronized(lock) {
            runtimeShutdownPackages = emptyList()
            packagesScope = null
            liveLane = null
            // transitioning is cleared, but runtimeShutdownRequested stays set, so this object
            // still accepts no further transitions.
            transitioning = false
            runtimeShutdownCleanup.also { runtimeShutdownCleanup = null }
        }
        // Completes the cleanup registered by beginRuntimeShutdown, exceptionally if any step
        // failed, so closeAfterDrains calls still waiting behind it can proceed.
        completion?.let { finishCleanup(it, terminal) }
        terminal?.let { throw it }
    }

    /**
     * After the session ends, releases packages retained by an uncertain unload whose mount
     * can now be closed; clears the uncertain state once none remains retained.
     */
    fun releaseUncertainAfterSessionEnd() {
        val packages = synchronized(lock) {
            // Only runs while the connection is marked uncertain, which is the only state in which
            // packages can be retained.
            if (runtimeShutdownRequested || transitioning || uncertainDetail == null) return
            loaded.values.filter(LoadedPackage::retained)
        }
        for (retained in packages.asReversed()) {
            // Tries again to close a mount that failed during the session. A package whose mount
            // still will not close keeps its loader and lease, and so keeps the connection
            // uncertain.
            if (!closeMount(retained)) {
                runtimeLogger.error(
                    "modulo still cannot prove the unload of {} after the session ended; its loader and cache lease remain retained until runtime shutdown",
                    retained.packageId.value,
                )
                continue
            }
            runtimeLogger.warn(
                "modulo releases the loader and cache lease of {} retained after an uncertain unload; the connection that owned them has ended",
                retained.packageId.value,
            )
            // Removed from loaded before its cleanup is queued, so a later release or unload
            // cannot pick it up a second time.
            synchronized(lock) { loaded.remove(retained.packageId) }
            closeAfterDrains(retained.nativeLifecycle.closeBeforePatchDrain()) {
                val closes = ProfileShutdownFailures()
                closes.attempt {
                    retained.extensionScope.closeWith(ClosingContext(DeactivationReason.DISCONNECTED))
                }
                closePackageResources(retained, closes)
                closes.throwIfAny()
            }
        }
        synchronized(lock) {
            // The uncertain mark is cleared only when every retained package has been released,
            // which lets activate accept offers again.
            if (loaded.values.none(LoadedPackage::retained)) uncertainDetail = null
        }
    }

    // Merges several contents in order. Packs are deduplicated by owner and libraries by digest,
    // with the first source winning each time. The registry delta is not taken from the sources
    // but passed in separately.
    private fun unionContent(
        registryDelta: CachedDelta?,
        sources: List<CachedContent>,
    ): CachedContent {
        val packs = mutableListOf<CachedPack>()
        val libraries = LinkedHashMap<String, CachedLibrary>()
        sources.forEach { source ->
            source.packs.forEach { pack ->
                if (packs.none { it.owner == pack.owner }) packs += pack
            }
            source.libraries.forEach { library ->
                libraries.putIfAbsent(library.digest.value, library)
            }
        }
        return CachedContent(registryDelta, packs, libraries.values.toList())
    }

    /**
     * Replays the loaded packages' content factories and switches to [verified]; reports
     * the packs that came in and went out.
     */
    private fun switchContent(
        union: CachedContent,
        verified: ContentSwitch.VerifiedContent,
        packsBefore: Set<SyncPackageIdentity>,
    ): Switched {
        // Release any mirror still held before switching.
        contentSwitch.releaseMirror()
        // Factories are replayed from every loaded package in load order, not only from the
        // packages loaded by this transition.
        val factories = CollectedContentFactories()
        val packages = synchronized(lock) { loaded.values.toList() }
        packages.forEach { it.factories.replayInto(factories) }
        val ok = contentSwitch.switch(verified, factories)
        val packsAfter = union.packs.mapTo(LinkedHashSet(), CachedPack::owner)
        // Reported only when the switch succeeded. For example, packs before {A, B} and after {B,
        // C} give packsIn [C] and packsOut [A], each as a package id value.
        val packsIn = if (ok) {
            packsAfter.filter { it !in packsBefore }.map { it.packageId.value }
        } else {
            emptyList()
        }
        val packsOut = if (ok) {
            packsBefore.filter { it !in packsAfter }.map { it.packageId.value }
        } else {
            emptyList()
        }
        return Switched(ok, packsIn, packsOut)
    }

    /** Best-effort return to [previous] content; an unprovable restore marks the connection uncertain. */
    private fun restoreContent(previous: ContentState) {
        try {
            previous.verified?.let {
                // The packs mounted right now stand in as the "before" set, so the reported
                // changes describe the restore itself.
                switchContent(previous.union, it, contentSwitch.mountedPacks())
            } ?: contentSwitch.releaseMirror()
        } catch (failure: Exception) {
            retainUncertain("unprovable content restore", failure)
        }
    }

    private fun releaseRegistries() {
        try {
            contentSwitch.releaseMirror()
        } catch (failure: Exception) {
            retainUncertain("unprovable content restore", failure)
        }
    }

    // Content is reset to NONE only when retirement succeeds. A failure marks the connection
    // uncertain and is rethrown to the caller.
    private fun retireContent() {
        try {
            contentSwitch.retire()
        } catch (failure: Exception) {
            retainUncertain("unprovable content restore", failure)
            throw failure
        }
        content = ContentState(CachedContent.NONE, verified = null)
    }

    /**
     * Removes one wire's offer and every package that wire loaded, with their dependents,
     * then switches to the opposite wire's content alone.
     */
    private fun emptyOffer(wire: WireKind): ActivationOutcome.Active? {
        // The offer is removed and the unload set computed in one locked step. The unload set
        // includes any package on the other wire that depends on one being removed.
        val (removed, unloading) = synchronized(lock) {
            val offer = wires.remove(wire)
            val ids = loaded.values.filter { it.wire == wire }.map(LoadedPackage::packageId)
            offer to unloadClosure(ids)
        }
        // Returns null when the wire had neither an offer nor packages, so configurationFinished
        // can fall back to its own result.
        if (removed == null && unloading.isEmpty()) return null
        val started = System.nanoTime()
        val failures = ProfileShutdownFailures()
        try {
            contentSwitch.releaseMirror()
            unloadPackages(
                synchronized(lock) { unloading.mapNotNull { loaded[it] }.asReversed() },
                ClosingContext(DeactivationReason.PROFILE_REPLACED),
                failures,
            )
            val opposite = synchronized(lock) { wires[other(wire)] }
            // After the proxy is emptied, the server's delta still applies. After the server is
            // emptied, no delta remains, because only the server stream carries one.
            val remainingDelta = if (wire == WireKind.PROXY) opposite?.content?.registryDelta else null
            val union = unionContent(remainingDelta, listOfNotNull(opposite?.content))
            // A verification or switch failure reaches the catch below. There it marks the
            // connection uncertain, and the method returns null.
            val verified = contentSwitch.verify(union)
            val switched = switchContent(union, verified, contentSwitch.mountedPacks())
            return synchronized(lock) {
                content = ContentState(union, verified)
                ActivationOutcome.Active(
                    loaded = emptyList(),
                    unloaded = unloading.map(PackageId::value),
                    retained = loaded.keys.map(PackageId::value),
                    packageCount = loaded.size,
                    packsReloaded = switched.reloaded,
                    packsIn = switched.packsIn,
                    packsOut = switched.packsOut,
                    durationNanos = System.nanoTime() - started,
                )
            }
        } catch (failure: Exception) {
            retainUncertain("unprovable content restore", failure)
            return null
        } finally {
            // The removed offer's leases are closed whatever the outcome, because that offer is
            // gone from the map in every case.
            removed?.let { closeLeases(it.leases) }
            failures.failureOrNull()?.let { failure ->
                runtimeLogger.error("modulo emptying the ${wire.name.lowercase()}'s packages failed", failure)
            }
        }
    }

    // Undoes a pending transition. Content is restored from the saved state, while packages that
    // the transition unloaded are not loaded again.
    private fun rollBack(transition: Transition) {
        val failures = ProfileShutdownFailures()
        releaseRegistries()
        unloadPackages(
            transition.loadedNow.asReversed(),
            ClosingContext(DeactivationReason.FAILURE),
            failures,
        )
        synchronized(lock) {
            // Only leases that the previous offer does not also hold are closed, because that
            // offer becomes the wire's offer again on the next line.
            wires.remove(transition.wire)?.let { offer ->
                closeLeases(
                    offer.leases.filterNot { lease ->
                        transition.previousWire?.leases?.contains(lease) == true
                    },
                )
            }
            transition.previousWire?.let { wires[transition.wire] = it }
        }
        // The previous content is recorded even if the restore failed. In that case restoreContent
        // has already marked the connection uncertain.
        restoreContent(transition.previousContent)
        synchronized(lock) {
            content = transition.previousContent
        }
        failures.failureOrNull()?.let { failure ->
            runtimeLogger.error("modulo rolling back a refused transition failed", failure)
        }
    }

    // Repeats full passes until a pass adds nothing. For example, starting from [A], with B
    // depending on A and C on B, the result holds A, B and C whatever order the map is in. It
    // reads loaded, so callers hold the lock.
    private fun unloadClosure(initial: List<PackageId>): List<PackageId> {
        val closure = LinkedHashSet(initial)
        var changed = true
        while (changed) {
            changed = false
            for (pkg in loaded.values) {
                if (pkg.packageId !in closure &&
                    pkg.manifest.dependencies.any { it.packageId in closure }
                ) {
                    closure += pkg.packageId
                    changed = true
                }
            }
        }
        // Ids that are not loaded are dropped, and the result follows load order rather than
        // discovery order.
        return loaded.keys.filter { it in closure }
    }

    private fun unloadPackages(
        packages: List<LoadedPackage>,
        context: ClosingContext,
        failures: ProfileShutdownFailures,
    ) {
        for (pkg in packages) {
            // The drain is requested before the scope closes and is then handed to
            // closeAfterDrains, which waits for it before releasing the loader.
            val drains = pkg.nativeLifecycle.closeBeforePatchDrain()
            failures.attempt { pkg.extensionScope.closeWith(context) }
            // A mount that cannot close leaves the package in loaded with its loader and lease.
            // The package is flagged retained and the connection marked uncertain, and the loop
            // moves on to the next package.
            if (!closeMount(pkg)) {
                pkg.retained = true
                retainUncertain(
                    "the unload of ${pkg.packageId.value} did not complete within " +
                        "${RETIREMENT_BOUND.toSeconds()} s; restart the client before joining another modulo server",
                )
                continue
            }
            synchronized(lock) {
                loaded.remove(pkg.packageId)
                // Libraries are released in the same locked step that removes the package, so a
                // library whose last declarer just left is closed straight away.
                releaseLibrariesUnused(failures)
            }
            // Loader and lease closing waits for this package's native drain and for every earlier
            // cleanup.
            closeAfterDrains(drains) {
                val closes = ProfileShutdownFailures()
                closePackageResources(pkg, closes)
                closes.throwIfAny()
            }
        }
    }

    /**
     * Closes the package's mount within [RETIREMENT_BOUND]; reports whether its patched
     * bytecode was restored, so its loader may go.
     */
    private fun closeMount(pkg: LoadedPackage): Boolean {
        // A package with no compiled patches has nothing to restore and counts as closed.
        val mounted = pkg.mounted ?: return true
        // Sites that never attached are reported before the mount closes.
        mounted.unattached().takeIf { it.isNotEmpty() }?.let { rejects ->
            siteEvent(
                "patches.unattached",
                mapOf(
                    "owner" to pkg.packageId.value,
                    "count" to rejects.size,
                    "origins" to rejects.joinToString(", ") { it.origin }.take(EVENT_FIELD_CHARS),
                ),
            )
        }
        return try {
            mounted.close(RETIREMENT_BOUND)
            pkg.mounted = null
            true
        } catch (error: VirtualMachineError) {
            throw error
        } catch (error: Throwable) {
            runtimeLogger.error(
                "modulo could not close the mount of {} within {} s; its patched bytecode stays in place",
                pkg.packageId.value,
                RETIREMENT_BOUND.toSeconds(),
                error,
            )
            false
        }
    }

    /** Releases libraries no loaded package still declares. */
    private fun releaseLibrariesUnused(failures: ProfileShutdownFailures) {
        // Reads loaded and libraries, so callers hold the lock. For example, with libraries L1 and
        // L2 where the remaining packages declare only L1, L2 is closed and removed.
        val required = loaded.values.flatMapTo(HashSet(), { it.manifest.libraries.asIterable() })
        val unused = libraries.values.filterNot { it.digest in required }
        // Reverse open order, so a library opened later is closed before one opened earlier.
        for (library in unused.asReversed()) {
            libraries.remove(library.digest)
            closeLibraryResources(library, failures)
        }
    }

    private fun closePackageResources(
        pkg: LoadedPackage,
        failures: ProfileShutdownFailures,
    ) {
        // Forgets the loader's classes before the loader closes, then closes the cache lease last.
        // Each step is attempted separately, so one failure does not skip the others.
        failures.attempt { ClientSessionResidue.forgetClasses(pkg.loader) }
        failures.attempt(pkg.loader::close)
        pkg.cacheLease?.let { lease ->
            failures.attempt(lease::close)
        }
    }

    private fun closeLibraryResources(
        library: LibraryBacking,
        failures: ProfileShutdownFailures,
    ) {
        failures.attempt { ClientSessionResidue.forgetClasses(library.loader) }
        failures.attempt(library.loader::close)
        library.cacheLease?.let { lease ->
            failures.attempt(lease::close)
        }
    }

    /** Records the first unprovable state; the connection then loads nothing more. */
    private fun retainUncertain(detail: String, cause: Throwable? = null) {
        synchronized(lock) {
            // Only the first detail is kept and shown by activate. Later details still reach the
            // log.
            if (uncertainDetail == null) uncertainDetail = detail
        }
        runtimeLogger.error("modulo $detail; this connection will load nothing more", cause)
    }

    /** Opens the connection-scoped package scope on first transition. */
    private fun openPackagesScope(): RuntimeScope {
        // Every extension scope is created as a child of this scope, so closing it closes all of
        // them.
        val scope = connectionScope.child(ScopeKind.PROFILE, ScopeId("loaded"))
        packagesScope = scope
        // Live deliveries are run on the client scheduler. With no sink factory, lane is null and
        // each package's context gets no live lane.
        liveLane = surfaceSinks?.let { sinks ->
            ClientLiveLane(
                registries = channelRegistries,
                profileScope = scope,
                scheduler = DeliveryScheduler { task -> clientScheduler.execute { task.run() } },
                sinks = sinks,
                logger = runtimeLogger,
            )
        }
        return scope
    }

    private fun closePackagesScope(
        context: ClosingContext,
        failures: ProfileShutdownFailures,
    ) {
        // Both fields are cleared under the lock before closing, so the scope is closed at most
        // once even if two paths reach this point.
        val scope = synchronized(lock) {
            packagesScope.also {
                packagesScope = null
                liveLane = null
            }
        } ?: return
        failures.attempt { scope.closeWith(context) }
    }

    // Completes only when every package's drain has completed, and completes exceptionally if any
    // of them does.
    private fun nativeDrainOf(packages: List<LoadedPackage>): CompletableFuture<Void?> =
        CompletableFuture.allOf(
            *packages.map { it.nativeLifecycle.closeBeforePatchDrain() }.toTypedArray(),
        )

    private fun startCleanup(): CompletableFuture<Void?> = synchronized(lock) {
        CompletableFuture<Void?>().also(pendingCleanups::add)
    }

    // Removed from the set before completion, so a waiter that sees the future completed never
    // finds it still registered.
    private fun finishCleanup(completion: CompletableFuture<Void?>, failure: Throwable?) {
        synchronized(lock) { pendingCleanups.remove(completion) }
        if (failure == null) completion.complete(null) else completion.completeExceptionally(failure)
    }

    private fun closeLeases(leases: List<AutoCloseable>) {
        // Leases are closed newest first, and a close that fails is ignored.
        for (lease in leases.asReversed()) runCatching { lease.close() }
    }

    /**
     * Runs [close] once [drain] and all preceding cleanups are done: inline when they finish
     * within the grace period, otherwise on a virtual thread that keeps waiting.
     */
    private fun closeAfterDrains(drain: CompletableFuture<*>, close: () -> Unit) {
        val completion = CompletableFuture<Void?>()
        // The snapshot of earlier cleanups and the registration of this one happen in a single
        // locked step, so cleanups complete in the order they were registered.
        val prerequisite = synchronized(lock) {
            CompletableFuture.allOf(*pendingCleanups.toTypedArray()).also {
                pendingCleanups.add(completion)
            }
        }
        // prerequisite.isDone is checked without waiting. Only the native drain gets the inline
        // grace period of TEARDOWN_DRAIN_GRACE_MILLIS.
        if (prerequisite.isDone && awaitNativeDrain(drain)) {
            try {
                // Client data is flushed before the package's resources go.
                clientData?.flushAllContained()
                close()
                finishCleanup(completion, null)
                return
            } catch (failure: Throwable) {
                finishCleanup(completion, failure)
                // The completion is finished exceptionally before the rethrow, so later cleanups
                // are not left waiting on it.
                throw failure
            }
        }
        runtimeLogger.warn(
            "modulo package cleanup is waiting for preceding cleanup or native callbacks; its loader and cache lease remain retained",
        )
        // The deferred path never blocks the caller. It waits in rounds of DEFERRED_DRAIN_BOUND,
        // logs a warning after each round that times out, and only then closes.
        Thread.startVirtualThread {
            var terminal: Throwable? = null
            try {
                while (true) {
                    val joined = CompletableFuture.allOf(drain, prerequisite)
                    if (awaitDeferredDrains(joined)) break
                    runtimeLogger.warn(
                        "modulo package cleanup is still waiting after {} s for {}; its loader and cache lease remain retained",
                        DEFERRED_DRAIN_BOUND.toSeconds(),
                        stalledDrains(drain, prerequisite),
                    )
                }
                clientData?.flushAllContained()
                close()
            } catch (failure: Throwable) {
                terminal = failure
                runtimeLogger.error("modulo deferred package cleanup failed", failure)
                // Rethrown after logging. On this virtual thread it goes to the thread's
                // uncaught-exception handling, while the finally block still completes the
                // cleanup.
                throw failure
            } finally {
                finishCleanup(completion, terminal)
            }
        }
    }

    /** A description of the drains still outstanding, for the stall warning. */
    private fun stalledDrains(drain: CompletableFuture<*>, prerequisite: CompletableFuture<*>): String =
        buildList {
            if (!drain.isDone) add("native callbacks still closing")
            if (!prerequisite.isDone) add("a preceding cleanup")
        }.joinToString("; ").ifEmpty { "work that finished as the bound expired" }

    private fun awaitNativeDrain(drain: CompletableFuture<*>): Boolean {
        val deadline = System.nanoTime() +
            TimeUnit.MILLISECONDS.toNanos(TEARDOWN_DRAIN_GRACE_MILLIS)
        // An exceptional drain is logged and counts as drained, so cleanup goes ahead. A timeout
        // or interrupt sends the cleanup to the deferred path, and an interrupt also restores the
        // flag.
        return try {
            drain.get(remaining(deadline).toNanos(), TimeUnit.NANOSECONDS)
            true
        } catch (_: TimeoutException) {
            false
        } catch (failure: ExecutionException) {
            runtimeLogger.error("modulo native callback retirement failed", failure.cause ?: failure)
            true
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
            false
        }
    }

    // Clamped at zero. For example, a deadline 5 ms in the past gives a zero timeout, which makes
    // get a single non-waiting check.
    private fun remaining(deadline: Long): Duration =
        Duration.ofNanos((deadline - System.nanoTime()).coerceAtLeast(0L))

    private fun awaitDeferredDrains(drain: CompletableFuture<*>): Boolean {
        // The deadline is fixed before the loop, so retrying after an interrupt uses only the time
        // that is left and does not restart the bound.
        val deadline = System.nanoTime() + DEFERRED_DRAIN_BOUND.toNanos()
        var interrupted = false
        var drained = true
        while (true) {
            try {
                drain.get(remaining(deadline).toNanos(), TimeUnit.NANOSECONDS)
            } catch (failure: ExecutionException) {
                runtimeLogger.error("modulo native or preceding cleanup failed", failure.cause ?: failure)
            } catch (_: TimeoutException) {
                drained = false
            } catch (_: InterruptedException) {
                interrupted = true
                continue
            }
            if (interrupted) Thread.currentThread().interrupt()
            return drained
        }
    }

    private fun other(wire: WireKind): WireKind =
        if (wire == WireKind.PROXY) WireKind.SERVER else WireKind.PROXY

    private fun rejected(leases: List<AutoCloseable>, message: String): ActivationOutcome {
        // Takes over all the offer's leases on refusal, closing them newest first.
        closeLeases(leases)
        return ActivationOutcome.Failed(message)
    }

    private sealed interface Applied {
        class Done(
            val loadedNow: List<LoadedPackage>,
            val packsReloaded: Boolean,
            val packsIn: List<String>,
            val packsOut: List<String>,
        ) : Applied

        class Failed(val diagnostic: String) : Applied
    }

    /**
     * One two-phase transition. Packages already loaded at the offered build are not
     * reopened; their cache leases are closed here. Instantiation and activation wait until
     * linking succeeded for all.
     */
    private inner class Apply(
        private val wire: WireKind,
        private val slices: List<CachedSlice>,
        private val loading: List<CachedSlice>,
        private val unloading: List<PackageId>,
        private val offered: CachedContent,
        private val union: CachedContent,
        private val verified: ContentSwitch.VerifiedContent,
        private val contentLeases: List<AutoCloseable>,
        private val mountTiming: MountTiming?,
    ) {
        /**
         * Runs under activate's lock. It unloads what the wire dropped, opens libraries, prepares
         * packages, links and mounts them, switches content and activates. Any failure after
         * preparation has begun rolls back only what this run opened.
         */
        fun run(): Applied {
            try {
                // If the registry mirror cannot be released, the connection is marked uncertain
                // and the transition stops before anything is unloaded.
                contentSwitch.releaseMirror()
            } catch (failure: Exception) {
                retainUncertain("unprovable content restore", failure)
                closeLeases(allLeases())
                return Applied.Failed(
                    "the registries of the previous offer could not be restored: ${failure.message ?: failure.javaClass.simpleName}",
                )
            }
            val unloads = ProfileShutdownFailures()
            val lps = unloading.mapNotNull(loaded::get)
            unloadPackages(
                lps.asReversed(),
                ClosingContext(DeactivationReason.PROFILE_REPLACED),
                unloads,
            )
            // Any recorded unload failure stops the transition, and every lease the offer brought
            // is closed.
            unloads.failureOrNull()?.let { failure ->
                closeLeases(allLeases())
                return Applied.Failed(
                    "unloading what the ${wire.name.lowercase()} no longer offers failed: ${failure.message ?: failure.javaClass.simpleName}",
                )
            }
            // An unload whose mount could not close sets the uncertain detail without recording a
            // failure, so it is checked on its own.
            uncertainDetail?.let { detail ->
                closeLeases(allLeases())
                return Applied.Failed(detail)
            }
            // Worked out before openPackagesScope runs, so that only a scope opened by this run is
            // activated and marked ready at the end.
            val freshScope = packagesScope == null
            val scope = packagesScope ?: openPackagesScope()
            val lane = liveLane
            val prepared = ArrayList<LoadedPackage>(loading.size)
            val loadedNow = ArrayList<LoadedPackage>(loading.size)
            val openedLibraries = ArrayList<LibraryBacking>()
            // These are the leases the offer brought that are not yet owned by a package or
            // library backing. Each is removed when handed over, and rollBackLoads closes whatever
            // is left.
            val unownedLeases = ArrayList<AutoCloseable>(
                loading.mapNotNull(CachedSlice::cacheLease) +
                    offered.libraries.mapNotNull(CachedLibrary::cacheLease),
            )
            var current: CachedSlice? = null
            // Snapshot taken before any mount changes, so packsIn and packsOut describe the whole
            // transition.
            val packsBefore = contentSwitch.mountedPacks()
            try {
                // A reused package keeps the lease it already holds, so the duplicate lease from
                // this offer is closed.
                closeLeases(slices.filterNot { it in loading }.mapNotNull(CachedSlice::cacheLease))
                offered.libraries.forEach { cached ->
                    if (cached.digest.value in libraries) {
                        cached.cacheLease?.let { lease ->
                            unownedLeases -= lease
                            lease.close()
                        }
                        return@forEach
                    }
                    val loader = StandardLibraryLoader.open(cached, parentLoader)
                    LibraryBacking(cached.digest.value, loader, cached.cacheLease).also { library ->
                        libraries[library.digest] = library
                        openedLibraries += library
                    }
                    cached.cacheLease?.let(unownedLeases::remove)
                }
                loading.forEach { cached ->
                    current = cached
                    prepared += prepare(scope, lane, cached)
                    cached.cacheLease?.let(unownedLeases::remove)
                }
                current = null
                val ordered = linkAndOrder(prepared)
                // Each package is mounted, registered in loaded, instantiated and asked for its
                // factories, in dependency order. Registering it before instantiate puts it in
                // loadedNow, so a failure from then on unloads it too.
                ordered.forEach { pkg ->
                    current = loading.first { it.expectedIdentity.packageId == pkg.packageId }
                    pkg.mount()
                    loaded[pkg.packageId] = pkg
                    loadedNow += pkg
                    pkg.instantiate()
                    pkg.collectFactories()
                }
                current = null
                // Content is switched once, after every new package has given its factories and
                // before any slice is activated.
                val switched = switchContent(union, verified, packsBefore)
                mountTiming?.stampActivateEnter(System.nanoTime())
                ordered.forEach { pkg ->
                    current = loading.first { it.expectedIdentity.packageId == pkg.packageId }
                    pkg.activate()
                }
                current = null
                mountTiming?.stampActivateExit(System.nanoTime())
                // A scope that already existed is left as it is. Only a scope opened by this run
                // is activated, and only after every package.
                if (freshScope) scope.activate()
                mountTiming?.stampScopeFlip(System.nanoTime())
                ordered.forEach { it.extensionScope.markReady() }
                if (freshScope) scope.markReady()
                return Applied.Done(
                    loadedNow = loadedNow.toList(),
                    packsReloaded = switched.reloaded,
                    packsIn = switched.packsIn,
                    packsOut = switched.packsOut,
                )
            } catch (error: VirtualMachineError) {
                // Rollback is best effort. A failure during it is attached to the original error
                // as a suppressed exception, and that error is rethrown.
                try {
                    releaseRegistries()
                    rollBackLoads(loadedNow, prepared, openedLibraries, unownedLeases)
                } catch (rollback: Throwable) {
                    if (rollback !== error) runCatching { error.addSuppressed(rollback) }
                }
                throw error
            } catch (failure: Throwable) {
                runtimeLogger.warn("modulo package load failed; rolling the transition back", failure)
                releaseRegistries()
                rollBackLoads(loadedNow, prepared, openedLibraries, unownedLeases)
                // Put back the content that was in place before this transition.
                restoreContent(content)
                val extensionId = current?.expectedIdentity?.packageId
                // Patch details are added only if the failing slice reached preparation and has a
                // mount.
                val mixinDetail = prepared.firstOrNull { it.packageId == extensionId }?.mounted
                return Applied.Failed(diagnostic(current, failure, mixinDetail))
            }
        }

        private fun rollBackLoads(
            loadedNow: List<LoadedPackage>,
            prepared: List<LoadedPackage>,
            openedLibraries: List<LibraryBacking>,
            unownedLeases: List<AutoCloseable>,
        ) {
            val failures = ProfileShutdownFailures()
            // Packages that reached loaded are unloaded newest first, through the same drained
            // path as a normal unload.
            unloadPackages(
                loadedNow.asReversed(),
                ClosingContext(DeactivationReason.ACTIVATION_ROLLBACK),
                failures,
            )
            for (pkg in prepared.asReversed()) {
                // A prepared package that never reached loaded has no mount and no pending drain,
                // so its scope and resources are closed directly.
                if (pkg !in loadedNow) {
                    failures.attempt {
                        pkg.extensionScope.closeWith(
                            ClosingContext(DeactivationReason.ACTIVATION_ROLLBACK),
                        )
                    }
                    closePackageResources(pkg, failures)
                }
            }
            // Only libraries opened by this run are removed. Libraries that were already loaded
            // stay in place.
            for (library in openedLibraries.asReversed()) {
                libraries.remove(library.digest)
                closeLibraryResources(library, failures)
            }
            for (lease in unownedLeases.asReversed()) {
                failures.attempt(lease::close)
            }
            failures.throwIfAny()
        }

        /** Opens, verifies, and reads one package's manifest, and builds its scope and context; nothing it exposes runs. */
        private fun prepare(
            scope: RuntimeScope,
            lane: ClientLiveLane?,
            cached: CachedSlice,
        ): LoadedPackage {
            // A fresh NativeLifecycle per package, later used to drain this package's native
            // callbacks before its loader closes.
            val nativeLifecycle = NativeLifecycle()
            // The loader is given the expected digest and size of the slice archive along with the
            // jar path.
            val loader = ClientExtensionLoader.open(
                packageId = cached.expectedIdentity.packageId.value,
                sliceJar = cached.path,
                digest = cached.digest,
                expectedBytes = cached.expectedBytes,
                parent = parentLoader,
            )
            val manifest = try {
                loader.openArchive().use(::readSliceManifest)
            } catch (failure: ZipException) {
                runCatching(loader::close)
                throw InvalidSliceManifestException("Malformed client slice archive: ${failure.message}")
            } catch (failure: Throwable) {
                // Nothing else is in scope yet, but a dangling loader must not outlive a
                // failed activation.
                runCatching(loader::close)
                throw failure
            }
            // The manifest must name exactly the offered package id and build. Otherwise the load
            // fails with an IllegalStateException.
            if (manifest.packageId != cached.expectedIdentity.packageId ||
                manifest.buildId != cached.expectedIdentity.buildId
            ) {
                // Close the loader this load opened.
                runCatching(loader::close)
                error(
                    "slice manifest ${manifest.packageId.value}@${manifest.buildId.value} does not match " +
                        "offered ${cached.expectedIdentity.packageId.value}@${cached.expectedIdentity.buildId.value}",
                )
            }
            val extensionScope = scope.child(
                ScopeKind.EXTENSION,
                derivedScopeId("extension:${manifest.packageId.value}"),
            )
            val identity = ExtensionIdentity(
                packageId = manifest.packageId,
                buildId = manifest.buildId,
                target = TargetSlice.CLIENT,
            )
            // Channel tasks for this extension are run on the client scheduler.
            val channels = channelRegistries.create(identity, extensionScope) { task ->
                clientScheduler.execute { task.run() }
            }
            val context = SliceClientContext(
                identity = identity,
                extensionScope = extensionScope,
                channels = channels,
                clientData = clientData,
                nativeAccess = native,
                clientScheduler = clientScheduler,
                renderScheduler = renderScheduler,
                logger = loggers(identity),
                serverIdentityValue = serverIdentity,
                nativeLifecycle = nativeLifecycle,
                liveLane = lane,
            )
            return LoadedPackage(
                wire = wire,
                manifest = manifest,
                extensionScope = extensionScope,
                loader = loader,
                cacheLease = cached.cacheLease,
                nativeLifecycle = nativeLifecycle,
                binding = ClientSliceBinding(manifest.slice),
                context = context,
            )
        }

        /**
         * Orders the prepared packages dependencies first and links each to the standard
         * libraries of its dependency closure and to the exports of its direct dependencies;
         * a library that is not loaded stops the load.
         */
        private fun linkAndOrder(prepared: List<LoadedPackage>): List<LoadedPackage> {
            // Loaded packages go in first and prepared ones second, so a prepared package replaces
            // a loaded entry with the same id.
            val byId = LinkedHashMap<PackageId, LoadedPackage>()
            loaded.values.forEach { byId[it.packageId] = it }
            prepared.forEach { byId[it.packageId] = it }
            for (pkg in prepared) {
                // Each dependency must be loaded or offered. A resolved dependency whose build
                // drifts from what was declared is logged at info level.
                pkg.manifest.dependencies.forEach { dependency ->
                    val provider = byId[dependency.packageId]
                        ?: error("${pkg.packageId.value} depends on ${dependency.packageId.value}, which is neither loaded nor offered")
                    DependencyDrift.line(pkg.packageId, dependency, provider.manifest.buildId)
                        ?.let(runtimeLogger::info)
                }
            }
            // Works in rounds. Each round takes the remaining packages that do not depend on
            // another remaining package, sorted by id. For example, A, B depending on A and C
            // depending on A give [A] and then [B, C]. Dependencies that are already loaded never
            // block.
            val remaining = prepared.associateBy(LoadedPackage::packageId).toMutableMap()
            val ordered = mutableListOf<LoadedPackage>()
            while (remaining.isNotEmpty()) {
                val ready = remaining.values
                    .filter { pkg -> pkg.manifest.dependencies.none { it.packageId in remaining } }
                    .sortedBy { it.packageId.value }
                // A round with nothing ready means every remaining package waits on another
                // remaining package, which is a cycle.
                if (ready.isEmpty()) {
                    error("dependency cycle among ${remaining.keys.joinToString { it.value }}")
                }
                ready.forEach {
                    remaining.remove(it.packageId)
                    ordered += it
                }
            }
            ordered.forEach { pkg ->
                val closure = libraryClosure(pkg, byId)
                // The libraries of the whole dependency closure are linked first, then the exports
                // of each direct dependency only.
                val links = buildList {
                    closure.forEach { (digest, declaredBy) ->
                        val library = libraries[digest]
                            ?: error("standard library ${digest.take(12)} declared by ${declaredBy.value} is not loaded")
                        add(ClientExtensionLoader.LibraryLink(library.loader, library.loader.packages))
                    }
                    pkg.manifest.dependencies.forEach { dependency ->
                        val provider = byId.getValue(dependency.packageId)
                        add(ClientExtensionLoader.LibraryLink(provider.loader, provider.manifest.exports))
                    }
                }
                if (links.isNotEmpty()) pkg.loader.linkLibraries(links)
            }
            return ordered
        }

        private fun libraryClosure(
            pkg: LoadedPackage,
            byId: Map<PackageId, LoadedPackage>,
        ): Map<String, PackageId> {
            // Maps each library digest to the first package found declaring it, walking depth
            // first from pkg through dependencies found in byId. visited stops repeats and cycles.
            val closure = LinkedHashMap<String, PackageId>()
            val visited = HashSet<PackageId>()
            fun visit(current: LoadedPackage) {
                if (!visited.add(current.packageId)) return
                current.manifest.libraries.forEach { digest ->
                    closure.putIfAbsent(digest, current.packageId)
                }
                current.manifest.dependencies.forEach { dependency ->
                    byId[dependency.packageId]?.let(::visit)
                }
            }
            visit(pkg)
            return closure
        }

        /**
         * Every lease the offer brought, including content leases, for the failure paths that have
         * not yet handed any over.
         */
        private fun allLeases(): List<AutoCloseable> =
            slices.mapNotNull(CachedSlice::cacheLease) +
                offered.libraries.mapNotNull(CachedLibrary::cacheLease) + contentLeases

        private fun diagnostic(
            slice: CachedSlice?,
            failure: Throwable,
            mounted: Mounted?,
        ): String {
            val message = failure.message ?: failure.javaClass.simpleName
            // A message shaped like "[ns:pkg] boom" gives subject "extension ns:pkg" and detail
            // "boom". Without a leading bracket, the subject is the failing slice's short digest,
            // or "the offer" when no slice was current.
            val owner = message.substringAfter('[', "").substringBefore(']', "")
                .takeIf { message.startsWith('[') && it.isNotEmpty() }
            val subject = owner?.let { "extension $it" }
                ?: slice?.let { "slice ${it.digest.value.take(12)}" }
                ?: "the offer"
            val detail = if (owner != null) message.substringAfter("] ") else message
            // Patch details are added only for a WeaveException from a package that has a mount.
            val mixins = if (failure is WeaveException && mounted != null) {
                AppliedMixins.describe(mounted.broken)
            } else {
                ""
            }
            return if (mixins.isEmpty()) {
                "$subject activation failed: $detail"
            } else {
                "$subject activation failed: $detail; $mixins"
            }
        }
    }

    private class Switched(
        val reloaded: Boolean,
        val packsIn: List<String>,
        val packsOut: List<String>,
    )

    private class ContentState(
        val union: CachedContent,
        val verified: ContentSwitch.VerifiedContent?,
    )

    /**
     * One loaded package: the loader, the scope its resources live in, the mount that
     * patches its targets, the lazily-instantiated slice, and the resources to release.
     */
    private inner class LoadedPackage(
        val wire: WireKind,
        val manifest: SliceManifest,
        val extensionScope: RuntimeScope,
        val loader: ClientExtensionLoader,
        val cacheLease: AutoCloseable?,
        val nativeLifecycle: NativeLifecycle,
        val binding: ClientSliceBinding,
        val context: SliceClientContext,
    ) {
        /**
         * Both identities come from the manifest, which prepare has already checked against the
         * offer.
         */
        val packageId: PackageId get() = manifest.packageId
        val buildId: BuildId get() = manifest.buildId
        /**
         * Null for a package without patches, and set back to null once closeMount succeeds.
         */
        var mounted: Mounted? = null
        /**
         * Set by instantiate. collectFactories and activate read it, so they must run after
         * instantiate.
         */
        lateinit var slice: ClientSlice
            private set
        val factories = ContentFactoryCollector(packageId, CollectedContentFactories())

        /**
         * Set when the mount could not be closed; the loader and cache lease stay until the
         * unload can be proven.
         */
        var retained = false

        /** Reads the manifest-named generated table; absent for a package without patches. */
        private fun sites(): ModuleSites? {
            // The class is loaded without being initialized. Its static sites method is then
            // called reflectively with the plan owner and build, and an InvocationTargetException
            // is unwrapped so the caller sees the original failure.
            val entry = manifest.aotEntry ?: return null
            val generated = Class.forName(entry, false, loader)
            val describe = generated.getMethod("sites", PlanOwner::class.java, PlanBuild::class.java)
            return try {
                describe.invoke(null, PlanOwner(packageId.value), PlanBuild(buildId.value)) as ModuleSites
            } catch (unwrap: InvocationTargetException) {
                throw unwrap.targetException
            }
        }

        /** Mounts this package's compiled patches and reports the result as a site event. */
        fun mount() {
            val sites = sites() ?: return
            // A package that has patches fails to mount when no SiteRuntime is available.
            val runtime = weave
                ?: error("${packageId.value} carries compiled patches but Instrumentation is unavailable")
            val started = System.nanoTime()
            // Mount and unmount times are taken around this one call, and the report fields are
            // cut to EVENT_FIELD_CHARS.
            val result = runtime.mount(sites)
            val finished = System.nanoTime()
            mounted = result
            siteEvent(
                "patches.mounted",
                mapOf(
                    "owner" to packageId.value,
                    "siteCount" to result.installed.size,
                    "brokenCount" to result.broken.size,
                    "broken" to brokenReport(result).take(EVENT_FIELD_CHARS),
                    "relocated" to result.relocated.joinToString("; ").take(EVENT_FIELD_CHARS),
                    "mountNanos" to (finished - started),
                ),
            )
        }

        private fun brokenReport(result: Mounted): String {
            val sites = result.broken.joinToString("; ")
            val mixins = AppliedMixins.describe(result.broken)
            return if (mixins.isEmpty()) sites else "$sites; $mixins"
        }

        /** Instantiates the slice; nothing activates yet. */
        fun instantiate() {
            slice = binding.instantiate(loader)
        }

        /** Collects the package's content factories; every mapper key must lie in the package's namespace. */
        fun collectFactories() {
            binding.collectContentFactories(slice, factories)
            // The namespace is the package id up to the first colon. For example, "acme:tools"
            // gives "acme", and an id without a colon is its own namespace.
            val namespace = packageId.value.substringBefore(':')
            factories.mapperKeys.forEach { key ->
                check(key.namespace == namespace) {
                    "${packageId.value} registers client mapper $key outside its namespace"
                }
            }
        }

        /** Activates the slice, then its extension scope. */
        fun activate() {
            binding.activate(slice, context)
            extensionScope.activate()
        }
    }

    // A wire's current content, together with the cache leases that content keeps open.
    private class WireOffer(
        val content: CachedContent,
        val leases: List<AutoCloseable>,
    )

    // What rollBack needs to undo one pending activation: the packages it loaded and the offer and
    // content that were in place before it.
    private class Transition(
        val wire: WireKind,
        val loadedNow: List<LoadedPackage>,
        val previousWire: WireOffer?,
        val previousContent: ContentState,
    )

    // One shared standard library, keyed by its digest, with the loader that packages link to and
    // the lease that backs its archive.
    private class LibraryBacking(
        val digest: String,
        val loader: StandardLibraryLoader,
        val cacheLease: AutoCloseable?,
    )

    private companion object {
        /** How long cleanup waits inline for native callbacks before it is deferred. */
        const val TEARDOWN_DRAIN_GRACE_MILLIS = 250L

        /** How long a deferred cleanup waits between stall warnings. */
        val DEFERRED_DRAIN_BOUND: Duration = Duration.ofSeconds(30)

        /** How long closing a package's mount may take. */
        val RETIREMENT_BOUND: Duration = Duration.ofSeconds(30)

        /** Per-value cap on a site event field. */
        const val EVENT_FIELD_CHARS = 1024
    }
}
