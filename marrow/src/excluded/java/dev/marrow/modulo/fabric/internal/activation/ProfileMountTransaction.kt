/*
 * Mounts a client profile in one all-or-nothing step. It opens standard-library and slice class
 * loaders, reads and checks each slice manifest and its patch IR, and links slices in dependency
 * order. It then preflights patches, binds unique states, commits collected content, activates the
 * slices and publishes a ProfileBacking. If a step fails, the resources acquired so far are handed
 * to ProfileRetirement for rollback. Rollbacks that end Uncertain go to the handler given to
 * setUncertainHandler.
 */
package dev.marrow.modulo.fabric.internal.activation

import dev.marrow.modulo.client.ClientContext
import dev.marrow.modulo.client.ClientSlice
import dev.marrow.modulo.common.ExtensionIdentity
import dev.marrow.modulo.common.PackageId
import dev.marrow.modulo.common.PlatformAccess
import dev.marrow.modulo.common.Scheduler
import dev.marrow.modulo.common.ScopeKind
import dev.marrow.modulo.common.Sha256
import dev.marrow.modulo.common.TargetSlice
import dev.marrow.modulo.fabric.internal.channel.ClientChannelRegistryFactory
import dev.marrow.modulo.fabric.internal.content.CollectedContentFactories
import dev.marrow.modulo.fabric.internal.engine.ActivationOutcome
import dev.marrow.modulo.fabric.internal.engine.CachedSlice
import dev.marrow.modulo.fabric.internal.engine.MountTiming
import dev.marrow.modulo.fabric.internal.live.ClientLiveLane
import dev.marrow.modulo.fabric.internal.storage.ClientExtensionStores
import dev.marrow.modulo.kernel.lifecycle.RuntimeScope
import dev.marrow.modulo.kernel.lifecycle.derivedScopeId
import dev.marrow.weave.PatchOperation
import dev.marrow.weave.PlanBuild
import dev.marrow.weave.PlanOwner
import dev.marrow.weave.UniqueStateBinder
import dev.marrow.weave.engine.PatchRuntime
import dev.marrow.weave.engine.ir.PatchIrManifest
import dev.marrow.weave.engine.ir.SlicePatchIr

import java.lang.invoke.MethodHandle
import java.net.URLClassLoader
import java.util.concurrent.CompletableFuture
import java.util.zip.ZipException

import org.slf4j.Logger

/** One all-or-nothing profile commit. */
internal class ProfileMountTransaction(
    private val native: PlatformAccess,
    private val clientScheduler: Scheduler,
    private val renderScheduler: Scheduler,
    private val serverIdentity: String,
    private val loggers: ExtensionLoggerFactory,
    private val channelRegistries: ClientChannelRegistryFactory,
    private val parentLoader: ClassLoader,
    private val patches: PatchRuntime?,
    private val patchDeactivator: PatchDeactivator,
    private val patchActivator: PatchActivator,
    private val contentMounter: ContentMounter,
    private val clientData: ClientExtensionStores?,
    private val surfaceSinks: ClientLiveLane.SurfaceSinkFactory?,
    private val modPatchDigests: InstalledArchiveDigests,
    private val patchDropSink: PatchDropSink,
    private val mountTiming: MountTiming?,
    private val mountTimingClock: () -> Long,
    private val runtimeLogger: Logger,
) {
    /**
     * Built from the same patch runtime, deactivator and client stores this transaction uses, so
     * rollback undoes exactly what mount acquired.
     */
    private val retirement = ProfileRetirement(patches, patchDeactivator, clientData, runtimeLogger)
    /**
     * Read only when a rollback ends Uncertain; if setUncertainHandler was never called, that read
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var onUncertain: (ProfileBacking) -> Unit

    /**
     * Returns Active with the slice count on success, or Failed with a diagnostic for ordinary
     * errors. A VirtualMachineError is rethrown after rollback. publish runs after scopes activate
     * but before any scope is marked ready.
     */
    fun mount(
        request: MountRequest,
        publish: (ProfileBacking) -> Unit,
        beginCleanup: () -> CompletableFuture<Void?>,
        finishCleanup: (CompletableFuture<Void?>, Throwable?) -> Unit,
    ): ActivationOutcome {
        val stagedContent = request.stagedContent
        // The live lane is built before the main try, so a failure here is not rolled back;
        // instead staged content is restored and cache leases closed directly.
        val liveLane = try {
            surfaceSinks?.let {
                ClientLiveLane(
                    channelRegistries,
                    request.profileScope,
                    { task -> clientScheduler.execute { task.run() } },
                    it,
                    runtimeLogger,
                )
            }
        } catch (failure: Throwable) {
            // Cleanup failures are attached as suppressed so the original failure still
            // propagates.
            runCatching { stagedContent?.restoreAndVerify() }.onFailure(failure::addSuppressed)
            runCatching { closeCacheLeases(request.cacheLeases) }.onFailure(failure::addSuppressed)
            throw failure
        }
        // These four are declared outside the try so the catch blocks can build a failed backing
        // from whatever was acquired before the failure.
        val loaders = ArrayList<URLClassLoader>()
        val nativeLifecycle = NativeLifecycle()
        var backing: ProfileBacking? = null
        var current: CachedSlice? = null
        var uniqueStates = emptyList<UniqueStateBinder.Bound>()

        try {
            // Keyed by library digest text; every loader also joins loaders so rollback closes it
            // even if a later step fails.
            val libraryLoaders = LinkedHashMap<String, StandardLibraryLoader>()
            request.content.libraries.forEach { library ->
                val loader = StandardLibraryLoader.open(library, parentLoader)
                loaders += loader
                libraryLoaders[library.digest.value] = loader
            }

            // current is set before each slice is prepared so a failure inside names that slice's
            // digest in the diagnostic.
            val prepared =
                request.slices.map { slice ->
                    current = slice
                    prepareSlice(
                        request.profileScope,
                        loaders,
                        slice,
                        request.authority,
                        nativeLifecycle,
                        liveLane,
                    )
                }
            // Cleared so failures after preparation are reported against the profile rather than
            // the last slice.
            current = null
            // Returns slices in dependency order, with library loaders linked, or the input list
            // unchanged when nothing declares dependencies or libraries.
            val activeSlices = linkLibrarySlices(prepared, libraryLoaders)
            val streamingPlans = prepared.mapNotNull { it.patch.plan }
            // A session exists only when some slice carries a patch plan; a plan without a patch
            // runtime fails the whole mount.
            val streamingSession =
                if (streamingPlans.isEmpty()) {
                    null
                } else {
                    val streamingRuntime =
                        patches ?: error("profile contains Patch IR but Instrumentation is unavailable")
                    ModPatchPreflight(
                        request.authority,
                        streamingRuntime,
                        modPatchDigests,
                        runtimeLogger,
                        patchDropSink,
                    ).preflight(streamingPlans)
                }
            val prepatch = streamingSession?.prepared
            // A null surviving set means no preflight ran, so every handler is kept.
            val boundHandlers =
                resolvePatchHandlers(
                    prepared,
                    streamingSession?.survivingOperations,
                )
            // Stored in the outer variable so later failures hand the bound states to rollback;
            // bindUniqueStates itself closes partial results.
            uniqueStates = bindUniqueStates(prepared)
            val content =
                CollectedContentFactories().also { factories ->
                    prepared.forEach {
                        val contributed = it.binding.collectContentFactories(it.slice)
                        // The namespace is the package id text before the first colon: for
                        // "acme:tools" it is "acme", and an id with no colon is used whole.
                        val namespace = it.manifest.packageId.value.substringBefore(':')
                        contributed.clientMappers.keys.forEach { key ->
                            check(key.namespace == namespace) {
                                "${it.manifest.packageId.value} registers client mapper $key outside its namespace"
                            }
                        }
                        factories.mergeFrom(contributed)
                    }
                }
            // Content is committed before any slice activates; lookups are wired as lazy providers
            // so contexts see the committed state.
            stagedContent?.commit(content)
            prepared.forEach { slice ->
                (slice.context as? SliceClientContext)?.setContentLookupProvider {
                    stagedContent?.contentLookup()
                }
            }
            // Activation follows the dependency order from linkLibrarySlices, so a library is
            // active before its dependents.
            activeSlices.forEach(::activatePreparedSlice)
            // patchKey carries the authority only when patches were prepared, and is null
            // otherwise.
            val activeBacking =
                ProfileBacking(
                    request.profileScope,
                    loaders,
                    request.cacheLeases,
                    prepatch?.let { request.authority },
                    nativeLifecycle,
                    stagedContent,
                    uniqueStates,
                    liveLane,
                )
            // Assigned before patch activation so a later failure rolls back this same backing,
            // patch key included.
            backing = activeBacking
            // patches cannot be null here, because prepatch exists only when preflight ran against
            // a non-null runtime.
            prepatch?.let { patchActivator.activate(patches!!, it, boundHandlers) }
            // Order matters: profile scope activates and timing is stamped before publish, and
            // ready marks come only after publish, extensions before the profile.
            request.profileScope.activate()
            mountTiming?.stampScopeFlip(mountTimingClock())
            publish(activeBacking)
            activeSlices.forEach { it.extensionScope.markReady() }
            request.profileScope.markReady()
            // Patches dropped in preflight do not fail the mount; they are only logged.
            val drops = streamingSession?.drops.orEmpty()
            if (drops.isNotEmpty()) {
                runtimeLogger.info(
                    "modulo profile active with {} skipped patch(es): {}",
                    drops.size,
                    drops.joinToString { it.selector },
                )
            }
            return ActivationOutcome.Active(request.slices.size)
        } catch (failure: VirtualMachineError) {
            val failedBacking =
                backing ?: ProfileBacking(
                    request.profileScope,
                    loaders,
                    request.cacheLeases,
                    patchKey = null,
                    nativeLifecycle,
                    stagedContent,
                    uniqueStates,
                    liveLane,
                )
            try {
                rollback(failedBacking, beginCleanup, finishCleanup)
            } catch (rollbackFailure: Throwable) {
                // The identity check and runCatching keep rollback trouble from replacing or
                // masking the fatal error.
                if (rollbackFailure !== failure) runCatching { failure.addSuppressed(rollbackFailure) }
            }
            throw failure
        } catch (failure: Throwable) {
            runtimeLogger.warn("modulo profile activation failed; rolling back", failure)
            val failedBacking =
                backing ?: ProfileBacking(
                    request.profileScope,
                    loaders,
                    request.cacheLeases,
                    patchKey = null,
                    nativeLifecycle,
                    stagedContent,
                    uniqueStates,
                    liveLane,
                )
            rollback(failedBacking, beginCleanup, finishCleanup)
            return ActivationOutcome.Failed((diagnostic(current, failure)))
        }
    }

    private fun rollback(
        backing: ProfileBacking,
        beginCleanup: () -> CompletableFuture<Void?>,
        finishCleanup: (CompletableFuture<Void?>, Throwable?) -> Unit,
    ) {
        // Only an Uncertain result reaches the handler; other results need no further action here.
        val result = retirement.rollback(backing, beginCleanup, finishCleanup)
        if (result is RetirementResult.Uncertain) onUncertain(result.backing)
    }

    /**
     * Returns this transaction so the handler can be set while building it.
     */
    fun setUncertainHandler(handler: (ProfileBacking) -> Unit): ProfileMountTransaction = also { onUncertain = handler }

    /**
     * Opens the slice loader, verifies the archive manifest against the offered identity, reads
     * patch IR, and builds the extension scope, context and slice instance.
     */
    private fun prepareSlice(
        profileScope: RuntimeScope,
        loaders: MutableList<URLClassLoader>,
        slice: CachedSlice,
        authority: PatchOperation.AuthorityScope,
        lifecycle: NativeLifecycle,
        liveLane: ClientLiveLane?,
    ): PreparedSlice {
        val loader =
            ClientExtensionLoader.open(
                slice.expectedIdentity.packageId.value,
                slice.path,
                slice.digest,
                slice.expectedBytes,
                parentLoader,
            )
        // Registered before the archive is read so rollback closes this loader even when the
        // manifest check below fails.
        loaders += loader

        val metadata =
            try {
                loader.openArchive().use { archive ->
                    val manifest = SliceManifest.read(archive)
                    // Both package id and build id must match what was offered; either mismatch
                    // fails the mount.
                    check(
                        manifest.packageId == slice.expectedIdentity.packageId &&
                            manifest.buildId == slice.expectedIdentity.buildId,
                    ) {
                        "slice manifest ${manifest.packageId.value}@${manifest.buildId.value} does not match " +
                            "offered ${slice.expectedIdentity.packageId.value}@${slice.expectedIdentity.buildId.value}"
                    }
                    SlicePreparedMetadata(
                        manifest,
                        PatchIrManifest.read(
                            archive,
                            PlanOwner(manifest.packageId.value),
                            PlanBuild(manifest.buildId.value),
                            authority,
                        ),
                    )
                }
            } catch (failure: ZipException) {
                // Zip format errors become InvalidSliceManifestException so callers see a manifest
                // failure.
                throw InvalidSliceManifestException("Malformed client slice archive: ${failure.message}")
            }
        val manifest = metadata.manifest
        // Each extension scope is a child of the profile scope with an id derived from the package
        // id.
        val scope =
            profileScope.child(
                ScopeKind.EXTENSION,
                derivedScopeId("extension:${manifest.packageId.value}"),
            )
        // Identity uses the verified manifest ids plus the slice digest, always targeting the
        // client slice.
        val identity =
            ExtensionIdentity(
                manifest.packageId,
                manifest.buildId,
                Sha256(slice.digest.value),
                TargetSlice.CLIENT,
            )
        val channels =
            channelRegistries.create(identity, scope) { task -> clientScheduler.execute { task.run() } }
        val context =
            SliceClientContext(
                identity,
                scope,
                channels,
                clientData,
                native,
                clientScheduler,
                renderScheduler,
                loggers.create(identity),
                serverIdentity,
                lifecycle,
                liveLane,
            )
        val binding = ClientSliceBinding(manifest.slice)
        return PreparedSlice(
            loader,
            scope,
            binding,
            binding.instantiate(loader),
            context,
            metadata.patch,
            manifest,
        )
    }

    /**
     * Timing stamps bracket only the binding's activate call; the extension scope activates
     * afterwards.
     */
    private fun activatePreparedSlice(prepared: PreparedSlice) {
        mountTiming?.stampActivateEnter(mountTimingClock())
        prepared.binding.activate(prepared.slice, prepared.context)
        mountTiming?.stampActivateExit(mountTimingClock())
        prepared.extensionScope.activate()
    }

    /**
     * Checks every dependency against the profile, orders slices so dependencies come first, then
     * links each loader to its standard libraries and dependency exports.
     */
    private fun linkLibrarySlices(
        prepared: List<PreparedSlice>,
        libraries: Map<String, StandardLibraryLoader>,
    ): List<PreparedSlice> {
        if (prepared.all { it.manifest.dependencies.isEmpty() } && prepared.all { it.manifest.libraries.isEmpty() }) {
            return prepared
        }
        val byId = prepared.associateBy { it.manifest.packageId }
        prepared.forEach { slice ->
            slice.manifest.dependencies.forEach { dependency ->
                val library = checkNotNull(byId[dependency.packageId]) {
                    "${slice.manifest.packageId.value} depends on ${dependency.packageId.value}, which is not in the profile"
                }
                // The dependency must match both the declared version and build id; either
                // mismatch fails with the compiled-against values.
                if (library.manifest.version != dependency.version) {
                    error(
                        "${slice.manifest.packageId.value} was compiled against ${dependency.packageId.value} " +
                            "${dependency.version}, but the profile carries ${library.manifest.version}",
                    )
                }
                if (library.manifest.buildId != dependency.buildId) {
                    error(
                        "${slice.manifest.packageId.value} was compiled against ${dependency.packageId.value} " +
                            "build ${dependency.buildId.value}, but the profile carries build ${library.manifest.buildId.value}",
                    )
                }
            }
        }
        val remaining = prepared.associateBy { it.manifest.packageId }.toMutableMap()
        val ordered = ArrayList<PreparedSlice>(prepared.size)
        // Example: A depends on B, and B and C depend on nothing. The first round takes B and C,
        // sorted by id, and the second takes A, giving B, C, A. A round with nothing ready means a
        // cycle.
        while (remaining.isNotEmpty()) {
            val ready = remaining.values
                .filter { slice -> slice.manifest.dependencies.none { remaining.containsKey(it.packageId) } }
                .sortedBy { it.manifest.packageId.value }
            check(ready.isNotEmpty()) {
                "profile dependency cycle among ${remaining.keys.joinToString { it.value }}"
            }
            ready.forEach { slice ->
                remaining.remove(slice.manifest.packageId)
                ordered += slice
            }
        }
        // Links combine standard libraries from the whole dependency closure with the exports of
        // direct dependencies only.
        ordered.forEach { slice ->
            val links = slice.libraryClosure(byId).map { (digest, declaredBy) ->
                val loader = checkNotNull(libraries[digest]) {
                    "profile lacks standard library ${digest.take(12)} declared by ${declaredBy.value}"
                }
                ClientExtensionLoader.LibraryLink(loader, loader.packages)
            } + slice.manifest.dependencies.map { dependency ->
                val library = byId.getValue(dependency.packageId)
                ClientExtensionLoader.LibraryLink(library.loader, library.manifest.exports)
            }
            if (links.isNotEmpty()) {
                slice.loader.linkLibraries(links)
            }
        }
        return ordered
    }

    /**
     * Walks this slice and its dependencies depth-first, mapping each library digest to the first
     * package that declared it. Example: A lists x and depends on B, which lists x and y, giving
     * {x to A, y to B}.
     */
    private fun PreparedSlice.libraryClosure(byId: Map<PackageId, PreparedSlice>): Map<String, PackageId> {
        val result = LinkedHashMap<String, PackageId>()
        fun visit(current: PreparedSlice, visited: HashSet<PackageId>) {
            // The visited set stops a package from being walked twice when it is reached by
            // several paths.
            if (!visited.add(current.manifest.packageId)) return
            current.manifest.libraries.forEach { digest -> result.putIfAbsent(digest, current.manifest.packageId) }
            current.manifest.dependencies.forEach { dependency -> byId[dependency.packageId]?.let { visit(it, visited) } }
        }
        visit(this, HashSet())
        return result
    }

    /**
     * If binding fails for any slice, states already bound for earlier slices are closed before
     * the failure is rethrown.
     */
    private fun bindUniqueStates(slices: List<PreparedSlice>): List<UniqueStateBinder.Bound> {
        val bound = ArrayList<UniqueStateBinder.Bound>()
        try {
            slices.forEach { bound += UniqueStateBinder.bind(it.patch.states, it.loader) }
            return bound.toList()
        } catch (failure: Throwable) {
            UniqueStateBinder.closeAll(bound)
            throw failure
        }
    }

    /**
     * Resolves handlers in slice order; the same key from two slices fails the mount instead of
     * one silently winning.
     */
    private fun resolvePatchHandlers(
        slices: List<PreparedSlice>,
        surviving: Set<PatchOperation.OperationId>?,
    ): Map<String, MethodHandle> {
        val resolved = LinkedHashMap<String, MethodHandle>()
        slices.forEach { slice ->
            val handlers = slice.patch.handlers.filter { surviving == null || it.operation.operationId in surviving }
            ExactPatchHandlerResolver.resolve(slice.loader, handlers).forEach { (key, handle) ->
                check(resolved.putIfAbsent(key, handle) == null) { "profile repeats patch handler key $key" }
            }
        }
        return resolved.toMap()
    }

    private fun closeCacheLeases(cacheLeases: List<AutoCloseable>) {
        // Leases close in reverse order; every close is attempted and any failures are thrown
        // together at the end.
        ProfileShutdownFailures().apply { cacheLeases.asReversed().forEach { close -> attempt { close.close() } }; throwIfAny() }
    }

    /**
     * Example: message "[foo] bad input" gives "extension foo activation failed: bad input".
     * Without a leading bracketed id it names the slice by its first 12 digest characters, or
     * "profile" when no slice was being prepared.
     */
    private fun diagnostic(
        slice: CachedSlice?,
        failure: Throwable,
    ): String {
        val text = failure.message ?: failure.javaClass.simpleName
        // The provider id is the text between the first '[' and the following ']', used only when
        // the message starts with '[' and that text is non-empty.
        val providerId = text.substringAfter('[', "").substringBefore(']', "").takeIf { text.startsWith('[') && it.isNotEmpty() }
        val subject = providerId?.let { "extension $it" } ?: slice?.let { "slice ${it.digest.value.take(12)}" } ?: "profile"
        val detail = if (providerId != null) text.substringAfter("] ") else text
        return "$subject activation failed: $detail"
    }

    /**
     * Pairs the checked manifest with the patch IR read from the same archive, so the archive can
     * close before the slice is built.
     */
    private data class SlicePreparedMetadata(
        val manifest: SliceManifest,
        val patch: SlicePatchIr,
    )

    /**
     * Holds everything one slice needs between preparation, linking, patch resolution and
     * activation; the loader stays open until the profile retires.
     */
    private class PreparedSlice(
        val loader: ClientExtensionLoader,
        val extensionScope: RuntimeScope,
        val binding: ClientSliceBinding,
        val slice: ClientSlice,
        val context: ClientContext,
        val patch: SlicePatchIr,
        val manifest: SliceManifest,
    )
}
