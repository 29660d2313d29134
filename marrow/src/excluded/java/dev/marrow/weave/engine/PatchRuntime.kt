/*
 * Installs and removes patch generations, one per admitted authority, into already loaded classes
 * by registering a class transformer and retransforming targets through Instrumentation. A caller
 * first runs prepare, which does a preflight retransform and lowers the result to find the
 * physical sites the candidate would occupy. It then runs activate, which installs a candidate
 * snapshot in the transformer, retransforms, and publishes bindings through PatchBootstrap,
 * restoring the previous snapshot if either step fails. Deactivation removes a layer, hands its
 * drains to later layers and retransforms without it. The revision counter makes prepared
 * activations stale after any transition, inspection snapshots are bounded in count and bytes, and
 * close deactivates everything and waits for drains before removing the transformer.
 */
package dev.marrow.weave.engine

import dev.marrow.weave.Digest
import dev.marrow.weave.LocalRef
import dev.marrow.weave.PatchGenerationPlan
import dev.marrow.weave.PatchOperation
import dev.marrow.weave.PatchOperation.AuthorityScope
import dev.marrow.weave.PatchPlan
import dev.marrow.weave.bootstrap.PatchBootstrap
import java.lang.Math.addExact
import java.lang.instrument.Instrumentation
import java.lang.invoke.MethodHandle
import java.time.Duration
import java.util.ArrayDeque
import java.util.EnumMap
import java.util.TreeMap

// Every target referenced by an inject operation with shares or writable locals
// must resolve the same LocalRef class through its defining loader.
internal fun requireLocalRefVisibility(
    operations: List<PatchOperation>,
    targets: Collection<Class<*>>,
) {
    // Owner names of inject operations that have shares or any local capture marked as a ref; only
    // these classes need to link against LocalRef.
    val referencingOwners =
        operations
            .asSequence()
            .mapNotNull { it as? PatchOperation.Inject }
            .filter { it.shares.isNotEmpty() || it.locals.any(PatchOperation.LocalCapture::ref) }
            .mapTo(HashSet()) { it.target.ownerBinaryName }
    // When no operation needs LocalRef, no loader is probed at all.
    if (referencingOwners.isEmpty()) return
    for (target in targets) {
        // Targets that no such operation names are skipped, even when their loader could not see
        // LocalRef.
        if (target.name !in referencingOwners) continue
        val visible =
            try {
                // Passing false looks the class up without running its static initializer.
                Class.forName(LocalRef::class.java.name, false, target.classLoader)
            } catch (failure: ClassNotFoundException) {
                throw PatchRuntimeException(
                        PatchRuntimeException.Code.BOOTSTRAP_UNREACHABLE,
                        "LocalRef is not visible to ${target.name}'s defining loader; " +
                            "writable @Local/@Share bytecode cannot link there",
                        failure,
                    )
            }
        // This compares identity: a loader that defines its own copy of LocalRef yields a distinct
        // Class object, so the rewritten bytecode would link to a type other than the one this
        // runtime uses.
        if (visible !== LocalRef::class.java)
            throw PatchRuntimeException(
                PatchRuntimeException.Code.BOOTSTRAP_UNREACHABLE,
                "${target.name}'s defining loader resolves a different LocalRef class",
            )
    }
}

/**
 * Coordinates dedicated bootstrap classes, caller bytecode, and authority-scoped generations.
 */
public class PatchRuntime(
    private val instrumentation: Instrumentation,
    admittedAuthorities: Set<AuthorityScope>,
    private val targetLoader: ClassLoader?,
) : AutoCloseable {
    /**
     * The outcome of removing one authority's layer. It holds the drains a caller may wait on, the
     * public transform records, and cleanupFailure, which is empty on success. The private
     * constructor routes creation through the companion, which copies both lists and requires at
     * least one drain.
     */
    @ConsistentCopyVisibility
    public data class DeactivationResult private constructor(
        public val authority: AuthorityScope,
        public val generationDrains: List<PatchBootstrap.Drain>,
        public val transformations: List<Transformation>,
        public val cleanupFailure: String,
    ) {
        /**
         * Waits on the drains in list order against one shared deadline, so the total wait is
         * bounded by timeout and not by timeout times the number of drains. For example, with a 1
         * s timeout and a first drain that takes 700 ms, the second drain gets about 300 ms. The
         * all call stops at the first drain that reports false.
         */
        @Throws(InterruptedException::class)
        public fun awaitAllDrains(timeout: Duration): Boolean {
            require(!timeout.isNegative) { "Drain timeout cannot be negative" }
            val start = System.nanoTime()
            // Both toNanos and addExact throw ArithmeticException for a huge Duration, and in that
            // case the deadline becomes Long.MAX_VALUE, which means no effective limit.
            val deadline = try {
                addExact(start, timeout.toNanos())
            } catch (overflow: ArithmeticException) {
                Long.MAX_VALUE
            }
            // Once the deadline has passed, remaining goes negative and is clamped to zero, so
            // later drains are polled with a zero wait instead of being handed a negative
            // Duration.
            return generationDrains.all { drain ->
                val remaining = deadline - System.nanoTime()
                drain.await(Duration.ofNanos(remaining.coerceAtLeast(0L)))
            }
        }

        /**
         * Success is encoded as an empty failure string. Any non-empty text means the retransform
         * after removal failed.
         */
        public fun cleanupSucceeded(): Boolean = cleanupFailure.isEmpty()

        public companion object {
            public operator fun invoke(
                authority: AuthorityScope,
                generationDrains: List<PatchBootstrap.Drain>,
                transformations: List<Transformation>,
                cleanupFailure: String,
            ): DeactivationResult {
                // The list is copied before the emptiness check, and List.copyOf rejects null
                // elements and returns an unmodifiable list. deactivateLayer always supplies at
                // least one drain.
                val boundDrains = java.util.List.copyOf(generationDrains)
                require(boundDrains.isNotEmpty()) {
                    "generationDrains cannot be empty"
                }
                return DeactivationResult(
                    authority,
                    boundDrains,
                    java.util.List.copyOf(transformations),
                    cleanupFailure,
                )
            }
        }
    }

    /**
     * Kinds of the most recent transition, stored by recordTransition and by
     * recordAsynchronousDegradation. The value is NONE until the first transition is recorded.
     */
    enum class TransitionStatus {
        NONE,
        ACTIVATED,
        DEACTIVATED,
        ACTIVATION_ROLLED_BACK,
        ROLLBACK_FAILED,
        CLEANUP_FAILED,
        ASYNC_TRANSFORM_DEGRADED,
    }

    /**
     * A flat, string-only view of one planned operation for inspection output. The companion
     * copies afterOperationIds so later changes to the caller's list do not leak in.
     */
    @ConsistentCopyVisibility
    public data class OperationInspection private constructor(
        val operationId: String,
        val kind: String,
        val targetOwnerBinaryName: String,
        val methodName: String,
        val methodDescriptor: String,
        val afterOperationIds: List<String>,
    ) {
        public companion object {
            public operator fun invoke(
                operationId: String,
                kind: String,
                targetOwnerBinaryName: String,
                methodName: String,
                methodDescriptor: String,
                afterOperationIds: List<String>,
            ): OperationInspection {
                return OperationInspection(operationId, kind, targetOwnerBinaryName, methodName, methodDescriptor, java.util.List.copyOf(afterOperationIds))
            }
        }
    }

    /**
     * An inspection view of one active authority's generation. predecessorDrainCount is the number
     * of drains inherited from layers published or removed after this one, and it is rejected if
     * negative.
     */
    @ConsistentCopyVisibility
    public data class LayerInspection private constructor(
        val authority: AuthorityScope,
        val generationId: String,
        val targetOwners: List<String>,
        val operations: List<OperationInspection>,
        val predecessorDrainCount: Int,
    ) {
        public companion object {
            public operator fun invoke(
                authority: AuthorityScope,
                generationId: String,
                targetOwners: List<String>,
                operations: List<OperationInspection>,
                predecessorDrainCount: Int,
            ): LayerInspection {
                require(predecessorDrainCount >= 0) { "negative predecessor drain count" }
                return LayerInspection(
                    authority,
                    generationId,
                    java.util.List.copyOf(targetOwners),
                    java.util.List.copyOf(operations),
                    predecessorDrainCount,
                )
            }
        }
    }

    /**
     * The value returned by inspectionState. A null diagnostic becomes an empty string, and
     * construction fails if the diagnostic is longer than 512 characters or a count is negative.
     */
    public class InspectionState(
        public val currentRevision: Long,
        activeLayers: List<LayerInspection>,
        public val cleanupFailures: Long,
        public val lastTransition: TransitionStatus,
        diagnostic: String?,
    ) {
        public val activeLayers: List<LayerInspection> = java.util.List.copyOf(activeLayers)
        public val diagnostic: String = diagnostic.orEmpty()

        init {
            require(currentRevision >= 0L && cleanupFailures >= 0L) {
                "Invalid patch inspection state"
            }
            require(this.diagnostic.length <= 512) {
                "diagnostic is too long"
            }
        }
    }

    /**
     * Pairs the current revision with an unmodifiable copy of the retained inspection snapshots. A
     * snapshot's revision can lag behind currentRevision when a transition produced no
     * inspections.
     */
    public class InspectionTransition(
        public val currentRevision: Long,
        snapshots: List<PatchInspectionSnapshot>,
    ) {
        public val snapshots: List<PatchInspectionSnapshot> = java.util.List.copyOf(snapshots)

        init {
            require(currentRevision >= 0L) { "currentRevision cannot be negative" }
        }
    }

    /**
     * Counters returned by inspectionMetrics. The bounds in init match the limits that
     * publishInspection enforces.
     */
    public data class InspectionMetrics(
        val currentRevision: Long,
        val retainedRevisions: Int,
        val retainedBytes: Long,
        val truncated: Boolean,
        val cleanupFailures: Long,
    ) {
        init {
            // At most two snapshots and 32 MiB of inspection data are retained.
            require(
                currentRevision >= 0L &&
                    retainedRevisions in 0..2 &&
                    retainedBytes in
                    0L..33_554_432L &&
                    cleanupFailures >= 0L,
            ) { "Invalid patch inspection metrics" }
        }
    }

    /**
     * The set is copied once into an immutable set. An empty set is rejected here because every
     * requireAuthority call would then fail.
     */
    private val admittedAuthorities: Set<AuthorityScope> =
        java.util.Set.copyOf(admittedAuthorities).also {
            require(it.isNotEmpty()) {
                "A patch runtime must admit at least one authority"
            }
        }

    private val lowerer: PatchLowerer
    private val transformer: PatchClassTransformer
    /**
     * The layer currently published for each authority. EnumMap iterates in the enum's declaration
     * order, which fixes the order used for predecessor updates and prospective generations.
     */
    private val active = EnumMap<AuthorityScope, ActiveLayer>(AuthorityScope::class.java)
    /**
     * Drains that still had in-flight callers when they were retained. close waits for all of them
     * before it removes the transformer.
     */
    private val retainedCloseDrains = ArrayList<PatchBootstrap.Drain>()
    /**
     * Snapshots ordered oldest first. After publishInspection returns there are at most two.
     */
    private val inspectionSnapshots = ArrayDeque<PatchInspectionSnapshot>()
    /**
     * The sum of estimated class bytes across inspectionSnapshots. It is increased on append and
     * decreased by the recomputed sum on each eviction.
     */
    private var retainedInspectionBytes = 0L
    /**
     * Counts activations whose inspection publishing threw, and deactivations whose retransform
     * failed. Neither kind of failure undoes the transition.
     */
    private var cleanupFailures = 0L
    private var lastTransition = TransitionStatus.NONE
    private var lastTransitionDiagnostic = ""
    private var closed = false
    /**
     * Incremented by each successful activate and by each removal of an active layer.
     * PreparedActivation captures this value, so a preparation made before any such transition is
     * rejected as stale.
     */
    private var revision = 0L

    init {
        // Without retransform support, classes that are already loaded cannot be rewritten, so
        // construction fails before anything is registered.
        if (!instrumentation.isRetransformClassesSupported) {
            throw PatchRuntimeException(
                code = PatchRuntimeException.Code.RETRANSFORM_UNSUPPORTED,
                message = "The active Instrumentation cannot retransform loaded classes",
            )
        }
        // A null targetLoader skips this check. An explicit loader must resolve exactly this
        // PatchBootstrap class, because bindings are published through it.
        if (targetLoader != null) {
            val reachable = try {
                Class.forName(PatchBootstrap::class.java.name, false, targetLoader) == PatchBootstrap::class.java
            } catch (failure: ClassNotFoundException) {
                throw PatchRuntimeException(
                    code = PatchRuntimeException.Code.BOOTSTRAP_UNREACHABLE,
                    message = "PatchBootstrap is not visible through the explicit target loader",
                    cause = failure,
                )
            }
            if (!reachable) {
                throw PatchRuntimeException(
                    code = PatchRuntimeException.Code.BOOTSTRAP_UNREACHABLE,
                    message = "The explicit target loader resolves a different PatchBootstrap class",
                )
            }
        }
        // The transformer receives recordAsynchronousDegradation, so failures in transforms it
        // runs on its own record ASYNC_TRANSFORM_DEGRADED here.
        lowerer = PatchLowerer()
        transformer = PatchClassTransformer(lowerer, ::recordAsynchronousDegradation)
        // Passing true makes the transformer take part in retransformClasses. Registration happens
        // last, so a failed check above leaves no transformer registered.
        instrumentation.addTransformer(transformer, true)
    }

    /**
     * Retransforms the plan's targets as a preflight and resolves the physical
     * sites the candidate generation would occupy, without installing it.
     */
    @Synchronized
    public fun prepare(plan: PatchGenerationPlan): PreparedActivation {
        // The checks run in this order before any class lookup: closed runtime, unadmitted
        // authority, then an authority that is already active.
        requireOpen()
        requireAuthority(plan.authority)
        rejectLiveReplacement(plan.authority)
        val targets = PatchTargetResolver.resolveTargets(
            instrumentation,
            targetLoader,
            plan.targetOwners,
        )
        // This check fails before any bytecode is touched when a target's loader cannot see this
        // LocalRef class.
        requireLocalRefVisibility(plan.orderedOperations, targets)

        // The candidate is not installed in the transformer yet, so this preflight retransforms
        // with the current snapshot. Its records supply the bytes that the candidate is lowered
        // against.
        val dryRun = try {
            transformer.retransformAndVerify(instrumentation, targets)
        } catch (failure: Exception) {
            // If the preflight fails, the same unchanged snapshot is retransformed once more to
            // restore the loaded classes. If that also fails, ROLLBACK_FAILED is thrown with the
            // first failure attached as suppressed.
            recordTransition(TransitionStatus.ACTIVATION_ROLLED_BACK, failure)
            try {
                transformer.retransformAndVerify(instrumentation, targets)
            } catch (rollback: Exception) {
                recordTransition(TransitionStatus.ROLLBACK_FAILED, rollback)
                rollback.addSuppressed(failure)
                throw PatchRuntimeException(
                    code = PatchRuntimeException.Code.ROLLBACK_FAILED,
                    message = "Patch preflight failed and the previous bytecode could not be restored",
                    cause = rollback,
                )
            }
            // A PatchRuntimeException is rethrown with its own code, and anything else is wrapped
            // as TRANSFORM_FAILED.
            throw when (failure) {
                is PatchRuntimeException -> failure
                else -> PatchRuntimeException(
                    code = PatchRuntimeException.Code.TRANSFORM_FAILED,
                    message = "Patch preflight retransformation failed",
                    cause = failure,
                )
            }
        }

        // The active generations, one per authority in enum order, with the candidate filling its
        // own authority's slot.
        val prospective = prospectivePatchGenerations(plan)
        // Each target's defining loader, so that lowering resolves class hierarchy through the
        // loader that actually defined the class.
        val definingLoaders = targets.associate { target -> target.name to target.classLoader }
        val candidateOperationIds = plan.orderedOperations
            .mapTo(HashSet(), PatchOperation::operationId)
        val candidatePhysicalSites = ArrayList<ResolvedPhysicalSitePlan>()
        // For each preflighted class, the bytes are lowered with every prospective generation.
        // Only physical sites that carry at least one receipt from a candidate operation are kept,
        // so sites that belong only to other authorities are left out.
        dryRun.records.forEach { transformed ->
            LoweringHierarchy.resolving(definingLoaders[transformed.ownerBinaryName]) {
                lowerer.lowerComposite(transformed.effectiveClassBytes, prospective)
            }.physicalSites
                .filterTo(candidatePhysicalSites) { site ->
                    site.logicalReceipts.any { candidateOperationIds.contains(it.operationId) }
                }
        }

        // The revision captured here is compared in activate to detect any transition made in
        // between.
        return PreparedActivation(
            runtime = this,
            revision = revision,
            plan = plan,
            targets = targets,
            physicalSites = candidatePhysicalSites,
        )
    }

    @Synchronized
    public fun activate(
        generation: PatchGenerationPlan,
        handlers: Map<String, MethodHandle>,
    ) {
        // Preparing and activating under the same monitor means no other transition can run in
        // between, so this preparation cannot go stale.
        activate(prepare(generation), handlers)
    }

    @Synchronized
    public fun activate(
        prepared: PreparedActivation,
        handlers: Map<String, MethodHandle>,
    ) {
        requireOpen()
        // A preparation from another runtime is discarded before the throw, so it is not left
        // pending.
        if (prepared.runtime !== this) {
            prepared.discard()
            throw PatchRuntimeException(
                code = PatchRuntimeException.Code.PREPARATION_STALE,
                message = "Prepared patch generation belongs to another runtime",
            )
        }
        val generation = prepared.plan
        requireAuthority(generation.authority)
        // rejectLiveReplacement always throws when this branch is reached. The preparation is
        // discarded first.
        if (active.containsKey(generation.authority)) {
            prepared.discard()
            rejectLiveReplacement(generation.authority)
        }
        // Any activate or active-layer removal since prepare has raised revision, and the prepared
        // sites may then no longer match the installed bytecode.
        if (prepared.revision != revision) {
            prepared.discard()
            throw PatchRuntimeException(
                code = PatchRuntimeException.Code.PREPARATION_STALE,
                message = "Prepared patch generation was invalidated by another transition",
            )
        }
        // The preparation is consumed before bindings are resolved or bytecode changes, so every
        // failure path below runs after consumption.
        prepared.consume()

        val targets = prepared.targets.associateBy(Class<*>::getName)
        // Bindings are resolved against the prepared physical sites. A constant-pool caller that
        // is not among the prepared targets fails with ACTIVATION_FAILED.
        val bindings = PatchRuntimeSupport.resolveBindings(
            generation,
            handlers,
            prepared.physicalSites,
        ) { ownerBinaryName ->
            targets[ownerBinaryName]
                ?: throw PatchRuntimeException(
                    code = PatchRuntimeException.Code.ACTIVATION_FAILED,
                    message = "Constant-pool caller $ownerBinaryName is not a prepared target",
                )
        }
        // Changes are staged in a copy so that active stays untouched until both retransform and
        // publish succeed.
        val candidate = EnumMap(active)
        // A new layer starts with no predecessor drains.
        val activated = ActiveLayer(generation, prepared.targets, bindings, emptyList())
        candidate[generation.authority] = activated
        // Only the new layer's targets are retransformed, and classes that only other layers patch
        // are not rewritten.
        val affected = activated.targets
        // The transformer's current snapshot is kept so that a failure can reinstall exactly the
        // previous generations and targets.
        val previous = transformer.snapshot
        // The revision is computed before anything is installed, so an overflow throws while the
        // state is still unchanged.
        val candidateRevision = addExact(revision, 1L)
        installSnapshot(candidate)
        // If retransforming under the candidate snapshot fails, the previous snapshot is
        // reinstalled and the same classes are retransformed to restore their bytecode.
        val transformed = try {
            transformer.retransformAndVerify(instrumentation, affected)
        } catch (failure: Exception) {
            recordTransition(TransitionStatus.ACTIVATION_ROLLED_BACK, failure)
            transformer.install(previous.generations, previous.targets)
            try {
                transformer.retransformAndVerify(instrumentation, affected)
            } catch (rollback: Exception) {
                recordTransition(TransitionStatus.ROLLBACK_FAILED, rollback)
                rollback.addSuppressed(failure)
                throw PatchRuntimeException(
                    code = PatchRuntimeException.Code.ROLLBACK_FAILED,
                    message = "Patch activation failed and bytecode rollback also failed",
                    cause = rollback,
                )
            }
            throw when (failure) {
                is PatchRuntimeException -> failure
                else -> PatchRuntimeException(
                    code = PatchRuntimeException.Code.ACTIVATION_FAILED,
                    message = "Patch generation ${generation.fingerprint.value} was not activated",
                    cause = failure,
                )
            }
        }
        // publish returns the drain for the bindings it replaces. Only RuntimeException is caught,
        // and on failure the bytecode is rolled back exactly as for a failed retransform.
        val previousDrain = try {
            PatchBootstrap.publish(bindings)
        } catch (failure: RuntimeException) {
            recordTransition(TransitionStatus.ACTIVATION_ROLLED_BACK, failure)
            transformer.install(previous.generations, previous.targets)
            try {
                transformer.retransformAndVerify(instrumentation, affected)
            } catch (rollback: Exception) {
                recordTransition(TransitionStatus.ROLLBACK_FAILED, rollback)
                rollback.addSuppressed(failure)
                throw PatchRuntimeException(
                    code = PatchRuntimeException.Code.ROLLBACK_FAILED,
                    message = "Patch publication failed and bytecode rollback also failed",
                    cause = rollback,
                )
            }
            throw when (failure) {
                is PatchRuntimeException -> failure
                else -> PatchRuntimeException(
                    code = PatchRuntimeException.Code.ACTIVATION_FAILED,
                    message = "Patch generation ${generation.fingerprint.value} was not published",
                    cause = failure,
                )
            }
        }

        // Each layer that was already active gets the drain of the replaced bindings as a
        // predecessor drain. The null branch cannot be taken, because candidate was copied from
        // active.
        active.keys.forEach { authority ->
            val currentLayer = candidate[authority]
                ?: throw NullPointerException("retained predecessor layer")
            candidate[authority] = currentLayer.withPredecessorDrain(previousDrain)
        }
        // The commit point: the map, the revision and the status change only after both
        // retransform and publish have succeeded.
        active.clear()
        active.putAll(candidate)
        revision = candidateRevision
        // ACTIVATED is recorded first, so if inspection publishing fails the status stays
        // ACTIVATED with that failure as its diagnostic.
        recordTransition(TransitionStatus.ACTIVATED, null)
        // An inspection failure does not undo the activation. It is only counted as a cleanup
        // failure.
        try {
            publishInspection(candidateRevision, transformed.records)
        } catch (failure: RuntimeException) {
            cleanupFailures = addExact(cleanupFailures, 1L)
            recordTransition(TransitionStatus.ACTIVATED, failure)
        }
    }

    @Synchronized
    public fun deactivate(authority: AuthorityScope): DeactivationResult {
        requireOpen()
        requireAuthority(authority)
        // Drains produced by a public deactivation are retained for close only while they have
        // in-flight callers.
        return deactivateLayer(authority, ::retainDrainForClose).result
    }

    private fun deactivateLayer(
        authority: AuthorityScope,
        retainDrain: (PatchBootstrap.Drain) -> Unit,
    ): DeactivationAttempt {
        // If no layer is active, the bootstrap layer is still deactivated so that any generation
        // published there is cleared. The result then has that single drain and no
        // transformations, and the revision is unchanged.
        val removed = active[authority]
        if (removed == null) {
            val layer = PatchBootstrap.deactivate(PatchRuntimeSupport.layer(authority))
            retainDrain(layer)
            recordTransition(TransitionStatus.DEACTIVATED, null)
            return DeactivationAttempt(
                DeactivationResult(
                    authority,
                    listOf(layer),
                    emptyList(),
                    "",
                ),
                null,
            )
        }
        // The removed layer's predecessor drains are retained as well, because they may still have
        // callers running inside earlier bindings.
        removed.predecessorDrains.forEach(retainDrain)
        val removedDrain = PatchBootstrap.deactivate(PatchRuntimeSupport.layer(authority))
        retainDrain(removedDrain)
        // Drains are deduplicated by identity, so the same drain object is never awaited twice in
        // one result.
        val drains = PatchRuntimeSupport.identityDistinctDrains(
            removed.predecessorDrains + removedDrain,
        )
        active.remove(authority)
        // Every remaining layer inherits removedDrain as a predecessor drain.
        active.replaceAll { _, current -> current.withPredecessorDrain(removedDrain) }
        // The revision rises before the retransform, so earlier preparations become stale even if
        // the cleanup below fails.
        revision = addExact(revision, 1L)
        // The snapshot without the removed layer is installed first, so the retransform rewrites
        // the removed targets without its patches.
        installSnapshot(active)

        // A failure here does not restore the layer, because it is already gone from active and
        // from the bootstrap. The failure is counted, reported as text, and returned as the
        // attempt's Throwable, which close collects.
        return try {
            val result = transformer.retransformAndVerify(instrumentation, removed.targets)
            publishInspection(revision, result.records)
            recordTransition(TransitionStatus.DEACTIVATED, null)
            DeactivationAttempt(DeactivationResult(
                authority,
                drains,
                PatchRuntimeSupport.toPublicRecords(result.records),
                "",
            ), null)
        } catch (failure: Exception) {
            cleanupFailures = addExact(cleanupFailures, 1L)
            recordTransition(TransitionStatus.CLEANUP_FAILED, failure)
            DeactivationAttempt(
                DeactivationResult(
                    authority,
                    drains,
                    emptyList(),
                    "${failure::class.java.simpleName}: ${failure.message ?: "no message"}",
                ),
                failure,
            )
        }
    }

    // Keeps drains that still have in-flight callers so close() can wait for them;
    // drains that have already finished are pruned.
    private fun retainDrainForClose(drain: PatchBootstrap.Drain) {
        // The loop walks backwards so that removeAt does not shift indices it has not visited yet.
        // Finished drains are pruned on every call.
        for (index in retainedCloseDrains.indices.reversed()) {
            if (retainedCloseDrains[index].inFlightCount() == 0) {
                retainedCloseDrains.removeAt(index)
            }
        }
        // A drain with no in-flight callers is never stored, and identity checks keep a drain from
        // being added twice.
        if (drain.inFlightCount() != 0 && retainedCloseDrains.none { it === drain }) {
            retainedCloseDrains.add(drain)
        }
    }

    @Synchronized
    public fun isActive(authority: AuthorityScope): Boolean = authority in active

    @Synchronized
    public fun generationId(authority: AuthorityScope): String =
        active[authority]?.plan?.fingerprint?.value.orEmpty()

    /**
     * Returns the current revision together with the retained inspection snapshots.
     */
    @Synchronized
    public fun inspectionTransition(): InspectionTransition =
        InspectionTransition(
            currentRevision = revision,
            snapshots = java.util.List.copyOf(inspectionSnapshots),
        )

    @Synchronized
    public fun inspectionState(): InspectionState =
        InspectionState(
            currentRevision = revision,
            activeLayers = active.entries.map { (authority, layer) ->
                layerInspection(authority, layer)
            }.sortedBy { it.authority },
            cleanupFailures = cleanupFailures,
            lastTransition = lastTransition,
            diagnostic = lastTransitionDiagnostic,
        )

    @Synchronized
    public fun inspectionMetrics(): InspectionMetrics =
        InspectionMetrics(
            currentRevision = revision,
            retainedRevisions = inspectionSnapshots.size,
            retainedBytes = retainedInspectionBytes,
            truncated = inspectionSnapshots.any(PatchInspectionSnapshot::truncated),
            cleanupFailures = cleanupFailures,
        )

    private fun recordTransition(status: TransitionStatus, failure: Throwable?) {
        lastTransition = status
        // A null failure clears the diagnostic to empty. A non-null failure is shortened through
        // boundedDiagnostic.
        lastTransitionDiagnostic = failure?.let(PatchRuntimeSupport::boundedDiagnostic).orEmpty()
    }

    /**
     * Records a snapshot of the transformed classes' inspections, truncated to the
     * 32 MiB budget, and keeps at most two snapshots.
     */
    private fun publishInspection(
        snapshotRevision: Long,
        records: List<PatchClassTransformer.TransformRecord>,
    ) {
        // Records without an inspection are dropped. When none remain, no snapshot is stored even
        // though the revision has already advanced.
        val allClasses = records.mapNotNull { it.inspection }
        if (allClasses.isEmpty()) {
            return
        }
        // The digest is taken over the active layers' fingerprints, sorted and joined by newlines,
        // so it does not depend on map iteration order.
        val fingerprint = Digest.of(
            active.values.map { it.plan.fingerprint.value }
                .sorted()
                .joinToString("\n")
                .toByteArray(Charsets.UTF_8),
        ).value
        var truncated = false
        val classes = ArrayList<PatchInspectionSnapshot.ClassInspection>()
        var snapshotBytes = 0L
        for (inspection in allClasses) {
            val estimated = PatchInspectionSnapshot.estimatedBytes(inspection)
            // The budget test is written as a subtraction to avoid overflowing snapshotBytes plus
            // estimated. For example, with 31,457,280 bytes already used and an estimate of
            // 3,145,728, the comparison is 31,457,280 > 30,408,704, so the class is dropped. Every
            // later class is dropped too, even a smaller one.
            if (snapshotBytes > 33_554_432L - estimated) {
                truncated = true
                break
            }
            classes.add(inspection)
            snapshotBytes += estimated
        }
        val snapshot = PatchInspectionSnapshot(
            revision = snapshotRevision,
            compositionFingerprint = fingerprint,
            classes = classes,
            truncated = truncated,
            parentReceipts = parentReceipts(classes),
        )
        inspectionSnapshots.addLast(snapshot)
        retainedInspectionBytes += snapshotBytes

        // Eviction happens first by count and then by bytes. A single snapshot never exceeds
        // 33,554,432 bytes, so the byte loop stops before it removes the snapshot just added.
        while (inspectionSnapshots.size > 2) {
            retainedInspectionBytes -= inspectionSnapshots.removeFirst().classes.sumOf(
                PatchInspectionSnapshot::estimatedBytes,
            )
        }
        while (
            retainedInspectionBytes > 33_554_432L &&
            inspectionSnapshots.isNotEmpty()
        ) {
            retainedInspectionBytes -= inspectionSnapshots.removeFirst().classes.sumOf(
                PatchInspectionSnapshot::estimatedBytes,
            )
        }
    }

    private fun parentReceipts(
        classes: List<PatchInspectionSnapshot.ClassInspection>,
    ): List<PatchInspectionSnapshot.ParentReceipt> {
        // Logical receipts are indexed by operation id. When an id repeats across classes, the
        // last receipt wins.
        val logical = classes.flatMap { it.receipts }.associateBy { it.operationId }
        // The TreeMap orders parent receipts by ParentOperationId, so the output order is stable.
        val parents = TreeMap<ParentOperationId, PatchPlan.ParentExpansion>()
        active.values.forEach { layer ->
            layer.plan.packagePlans.forEach { packagePlan ->
                packagePlan.parentExpansions.forEach { parent ->
                    val previous = parents.putIfAbsent(parent.parentId, parent)
                    require(previous == null || previous == parent) {
                        "Authority generations offer conflicting expansions under one parent id ${parent.parentId}"
                    }
                }
            }
        }
        // The outcome is ranked FAILED over NOT_RETAINED over APPLIED, and a child with no logical
        // receipt counts as NOT_RETAINED. For example, with children a APPLIED, b missing and c
        // FAILED, the result is FAILED. The reason is the first non-empty diagnostic in sorted
        // child order.
        return parents.values.map { parent ->
            val children = parent.children.map { it.operationId.value }.sorted()
            var outcome = PatchInspectionSnapshot.Outcome.APPLIED
            var reason = ""
            children.forEach { childId ->
                val child = logical[childId]
                if (child == null) {
                    if (outcome != PatchInspectionSnapshot.Outcome.FAILED) {
                        outcome = PatchInspectionSnapshot.Outcome.NOT_RETAINED
                    }
                    return@forEach
                }
                if (reason.isEmpty() && child.diagnostic.isNotEmpty()) {
                    reason = child.diagnostic
                }
                when (child.outcome) {
                    PatchInspectionSnapshot.Outcome.FAILED ->
                        outcome = PatchInspectionSnapshot.Outcome.FAILED
                    PatchInspectionSnapshot.Outcome.NOT_RETAINED ->
                        if (outcome != PatchInspectionSnapshot.Outcome.FAILED) {
                            outcome = PatchInspectionSnapshot.Outcome.NOT_RETAINED
                        }
                    PatchInspectionSnapshot.Outcome.APPLIED -> Unit
                }
            }
            PatchInspectionSnapshot.ParentReceipt(
                parentId = parent.parentId.value,
                expectedChildren = children,
                outcome = outcome,
                diagnostic = reason,
            )
        }
    }

    /**
     * Returns the transformer's diagnostic for its most recent asynchronous
     * transform failure.
     */
    public fun lastAsynchronousTransformFailure(): String =
        transformer.lastAsynchronousFailure()

    public fun asynchronousTransformFailureCount(): Long =
        transformer.asynchronousFailureCount()

    @Synchronized
    private fun recordAsynchronousDegradation(diagnostic: String) {
        lastTransition = TransitionStatus.ASYNC_TRANSFORM_DEGRADED
        lastTransitionDiagnostic = diagnostic
    }

    @Synchronized
    override fun close() {
        // close is idempotent. Setting closed first makes requireOpen reject any later prepare,
        // activate or deactivate.
        if (closed) {
            return
        }
        closed = true
        // Drains retained by earlier deactivations are awaited, together with the
        // ones produced here, before the transformer is removed.
        val retainedDrains = ArrayList(retainedCloseDrains)
        retainedCloseDrains.clear()
        val failures = mutableListOf<Throwable>()
        var closeWasInterrupted = false
        try {
            PatchRuntimeSupport.CLOSE_ORDER.forEach { authority ->
                try {
                    // An authority is deactivated if this runtime holds a layer for it, or if the
                    // bootstrap reports a current generation for its layer. A failure for one
                    // authority does not stop the others.
                    val needsDeactivation = authority in active ||
                        PatchBootstrap.currentGenerationId(PatchRuntimeSupport.layer(authority)).isNotEmpty()
                    if (needsDeactivation) {
                        // retainedDrains::add keeps every drain, without the in-flight pruning
                        // that retainDrainForClose applies.
                        deactivateLayer(authority, retainedDrains::add).cleanupFailure?.let(failures::add)
                    }
                } catch (failure: Exception) {
                    failures.add(failure)
                }
            }
            // Each drain is awaited in HARD_CLOSE_DRAIN_WAIT slices until it reports done. There
            // is no overall limit, so close blocks until every drain has emptied.
            retainedDrains.forEach { drain ->
                while (true) {
                    try {
                        if (drain.await(PatchRuntimeSupport.HARD_CLOSE_DRAIN_WAIT)) {
                            break
                        }
                    } catch (interrupted: InterruptedException) {
                        closeWasInterrupted = true
                        // Keep waiting; the interrupt is restored once cleanup is done.
                    }
                }
            }
            try {
                // removeTransformer returning false becomes an IllegalStateException that is
                // recorded rather than thrown straight away.
                check(instrumentation.removeTransformer(transformer)) {
                    "modulo patch transformer was not registered"
                }
            } catch (failure: Exception) {
                failures.add(failure)
            }
        } finally {
            // The state is cleared even if something above throws unexpectedly, and the deferred
            // interrupt is restored only after all waiting is done.
            active.clear()
            retainedCloseDrains.clear()
            if (closeWasInterrupted) {
                Thread.currentThread().interrupt()
            }
        }
        // Failures are thrown only after full cleanup: the first one, with all the others attached
        // as suppressed.
        failures.firstOrNull()?.let { first ->
            for (index in 1 until failures.size) {
                first.addSuppressed(failures[index])
            }
            throw first
        }
    }

    private fun installSnapshot(layers: Map<AuthorityScope, ActiveLayer>) {
        // Generations are handed over sorted by authority, and targets shared by several layers
        // are listed once.
        val generations = layers.values
            .map(ActiveLayer::plan)
            .sortedBy { it.authority }
        val targets = layers.values.flatMap(ActiveLayer::targets).distinct()
        transformer.install(generations, targets)
    }

    /**
     * The candidate replaces its own authority's entry, and the values come out in enum order as
     * an unmodifiable list.
     */
    private fun prospectivePatchGenerations(candidate: PatchGenerationPlan): List<PatchGenerationPlan> {
        val generations = EnumMap<AuthorityScope, PatchGenerationPlan>(AuthorityScope::class.java)
        active.values.forEach { layer ->
            generations[layer.plan.authority] = layer.plan
        }
        generations[candidate.authority] = candidate
        return java.util.List.copyOf(generations.values)
    }

    private fun rejectLiveReplacement(authority: AuthorityScope) {
        // One generation per authority is allowed, so a successor requires an explicit
        // deactivation first.
        if (authority in active) {
            throw PatchRuntimeException(
                code = PatchRuntimeException.Code.LIVE_REPLACEMENT_UNSUPPORTED,
                message = "$authority already has an active patch generation; " +
                    "deactivate it before activating a successor",
            )
        }
    }

    private fun requireAuthority(authority: AuthorityScope) {
        if (authority !in admittedAuthorities) {
            throw PatchRuntimeException(
                code = PatchRuntimeException.Code.INVALID_AUTHORITY,
                message = "$authority is not admitted by this patch runtime; " +
                    "it admits $admittedAuthorities",
            )
        }
    }

    private fun requireOpen() {
        if (closed) {
            throw PatchRuntimeException(
                code = PatchRuntimeException.Code.RUNTIME_CLOSED,
                message = "Patch runtime is closed",
            )
        }
    }

    private companion object {
        /**
         * Target owners and after-ids are sorted for stable output, while operations keep their
         * plan order.
         */
        fun layerInspection(
            authority: AuthorityScope,
            layer: ActiveLayer,
        ): LayerInspection =
            LayerInspection(
                authority = authority,
                generationId = layer.plan.fingerprint.value,
                targetOwners = layer.plan.targetOwners.sorted(),
                operations = layer.plan.orderedOperations.map { operation ->
                    OperationInspection(
                        operationId = operation.operationId.value,
                        kind = operation.kind.name,
                        targetOwnerBinaryName = operation.target.ownerBinaryName,
                        methodName = operation.target.methodName,
                        methodDescriptor = operation.target.methodType.descriptorString(),
                        afterOperationIds = operation.after.map { it.value }.sorted(),
                    )
                },
                predecessorDrainCount = layer.predecessorDrains.size,
            )
    }
}
