/*
 * Decides which patch operations of one activation slot can land, and prepares the survivors with
 * the patch runtime. `preflight` runs a strict digest gate on owner archives, then prepares each
 * optional operation alone with its `after` closure, then prepares all slices together. The joint
 * step may retry once after dropping the optional operations a failure names. Between phases,
 * `cascadeAfterDrops` removes optional operations whose `after` names a dropped one. Drops are
 * kept in per-slice `SliceState` sets and in the instance-level `drops` list, logged, and reported
 * to `sink`; a required operation that cannot land throws instead.
 */
package dev.marrow.modulo.fabric.internal.activation

import dev.marrow.weave.PatchBehavior
import dev.marrow.weave.PatchGenerationPlan
import dev.marrow.weave.PatchOperation
import dev.marrow.weave.PatchPlan
import dev.marrow.weave.engine.PatchRuntime
import dev.marrow.weave.engine.PatchRuntimeException
import dev.marrow.weave.engine.PatchTransformException
import dev.marrow.weave.engine.PreparedActivation
import org.slf4j.Logger

/**
 * Gate for mod patches: owner archive digest attestation under `behavior: strict`,
 * and the skip of optional operations that cannot land.
 */
internal class ModPatchPreflight(
    private val authority: PatchOperation.AuthorityScope,
    private val runtime: PatchRuntime,
    private val digests: InstalledArchiveDigests,
    private val logger: Logger,
    private val sink: PatchDropSink,
) {
    /**
     * One skipped operation: the slice's package id, an `owner.method` selector and the reason;
     * the same three values go to the sink.
     */
    data class Drop(val packageId: String, val selector: String, val reason: String)

    /**
     * `survivingOperations` is the union over all slices; `drops` is a snapshot copy of the
     * instance list.
     */
    class Outcome(
        /** The slot's prepared generation, or null when every operation was dropped. */
        val prepared: PreparedActivation?,
        val survivingOperations: Set<PatchOperation.OperationId>,
        val drops: List<Drop>,
    )

    /**
     * Appended in drop order by `drop` and read by `jointPrepare`; the instance never clears it,
     * so an `Outcome` lists every drop this instance has made.
     */
    private val drops = mutableListOf<Drop>()

    /** Runs all three phases for one activation slot. */
    fun preflight(slices: List<PatchPlan>): Outcome {
        /**
         * Each plan gets its own `SliceState`, and every phase below reads and changes these same
         * objects.
         */
        val states = slices.map(::SliceState)
        strictGate(states)
        cascadeAfterDrops(states)
        /**
         * The cascade before this call means no operation reaches solo preparation while depending
         * on a strict-gate drop.
         */
        soloPreflight(states)
        cascadeAfterDrops(states)
        return jointPrepare(states)
    }

    /**
     * A `strict` operation whose owner archive's installed digest differs from
     * the recorded one, or cannot be attested at all, is refused.
     */
    private fun strictGate(states: List<SliceState>) {
        for (state in states) {
            for (operation in state.operations()) {
                // Operations with no recorded owner archive skip the gate entirely, whatever their
                // behavior.
                val recorded = operation.target.ownerArchive ?: continue
                if (operation.behavior != PatchBehavior.STRICT) continue
                when (val resolution = digests.resolve(operation.target.ownerBinaryName)) {
                    is ModArchiveDigestResolver.Resolution.DevelopmentSkip -> {
                        // The development-environment skip is logged once.
                        if (!developmentSkipLogged) {
                            // The flag lives on the instance, so the message is logged once across
                            // all slices and all `preflight` calls.
                            developmentSkipLogged = true
                            logger.info("modulo skips the strict mod-patch digest gate in a development environment")
                        }
                    }
                    is ModArchiveDigestResolver.Resolution.Attested ->
                        if (resolution.digest != recorded.digest) {
                            strictRefusal(
                                state, operation,
                                "installed ${recorded.name} digest ${resolution.digest} does not match recorded ${recorded.digest}",
                            )
                        }
                    is ModArchiveDigestResolver.Resolution.OwnerMissing ->
                        strictRefusal(
                            state, operation,
                            "owner archive ${recorded.name} cannot be attested (${resolution.reason}); recorded digest ${recorded.digest}",
                        )
                    is ModArchiveDigestResolver.Resolution.Unattestable ->
                        strictRefusal(
                            state, operation,
                            "owner archive ${recorded.name} cannot be attested (${resolution.reason}); recorded digest ${recorded.digest}",
                        )
                }
            }
        }
    }

    private var developmentSkipLogged = false

    private fun strictRefusal(state: SliceState, operation: PatchOperation, reason: String) {
        // An optional operation is dropped. A required one throws, which aborts the whole
        // preflight with no `Outcome`.
        if (operation.optional) drop(state, operation, reason)
        else throw IllegalStateException(
            "[${state.packageId}] required patch ${selector(operation)} cannot land under strict behavior: $reason",
        )
    }

    /**
     * An optional operation whose `after` names a dropped operation is dropped
     * too; a required operation in that position is refused.
     */
    private fun cascadeAfterDrops(states: List<SliceState>) {
        // Repeats until a full pass drops nothing, because one drop can break the `after` edge of
        // another operation. Example: C after B, B after A, A dropped. B is dropped, and C too if
        // it comes later in order; the next pass finds no change. Only the same slice's `dropped`
        // set is checked.
        var changed = true
        while (changed) {
            changed = false
            for (state in states) {
                for (operation in state.survivors()) {
                    // Only the first dropped dependency is named in the reason.
                    val broken = operation.after.firstOrNull { it in state.dropped } ?: continue
                    val brokenSelector = state.selectorOf(broken)
                    if (operation.optional) {
                        drop(state, operation, "depends on dropped patch $brokenSelector")
                        changed = true
                    } else {
                        throw IllegalStateException(
                            "[${state.packageId}] required patch ${selector(operation)} depends on optional patch $brokenSelector, which was dropped; a required dependency on an optional patch is a toolchain contradiction",
                        )
                    }
                }
            }
        }
    }

    /**
     * An optional operation whose plan, sliced to its `after` closure, cannot be
     * prepared in isolation is dropped.
     */
    private fun soloPreflight(states: List<SliceState>) {
        for (state in states) {
            for (operation in state.operations()) {
                // Required operations are never prepared alone; only the joint step tests them.
                if (operation.operationId in state.dropped || !operation.optional) continue
                val closure = state.afterClosure(operation)
                try {
                    val plan = state.subsetPlan(closure)
                    // Only whether preparation throws matters; the returned activation is not
                    // kept.
                    runtime.prepare(PatchGenerationPlan.compile(authority, listOf(plan)))
                } catch (failure: Throwable) {
                    // VM errors and rollback failures propagate, so they are never taken as
                    // grounds for a skip.
                    rethrowUnskippable(failure)
                    if (soloAttributedElsewhere(failure, operation, closure)) {
                        // The failure belongs to another operation of the closure,
                        // not to the candidate, so the candidate is not skipped.
                        throw failure
                    }
                    // The reason is cut to 384 characters by `boundedReason`.
                    drop(state, operation, boundedReason(failure))
                    // The drop may break `after` edges of other operations.
                    cascadeAfterDrops(states)
                }
            }
        }
    }

    /**
     * Whether a solo failure is attributed to an operation other than the
     * candidate: by operation id, or for a missing target by another closure
     * operation's owner name in the message.
     */
    private fun soloAttributedElsewhere(
        failure: Throwable,
        candidate: PatchOperation,
        closure: List<PatchOperation>,
    ): Boolean {
        // An explicit operation id settles the question: the failure is elsewhere exactly when the
        // id is not the candidate's.
        val attributed = (failure as? PatchTransformException)?.operationId
        if (attributed != null) return attributed != candidate.operationId
        if (failure is PatchRuntimeException &&
            failure.code == PatchRuntimeException.Code.TARGET_NOT_LOADED
        ) {
            // A message naming the candidate's own owner counts as the candidate's failure.
            val message = failure.message ?: return false
            // If the message names the candidate's owner, the failure is charged to the candidate
            // even when a closure member shares that owner.
            if (candidate.target.ownerBinaryName in message) return false
            return closure.any {
                it.operationId != candidate.operationId && it.target.ownerBinaryName in message
            }
        }
        // Any other failure is charged to the candidate, which is then dropped.
        return false
    }

    /**
     * Prepares the whole survivor plan, dropping the optional operations a
     * failure names and retrying once.
     */
    private fun jointPrepare(states: List<SliceState>): Outcome {
        // Allows one retry: a failure after the first round of drops is rethrown.
        var retried = false
        while (true) {
            // Slices whose operations were all dropped give null and are left out of the
            // generation.
            val plans = states.mapNotNull { it.recompile() }
            // Every slice is empty, so nothing is prepared; the outcome still carries the drops.
            if (plans.isEmpty()) return Outcome(null, survivors(states), drops.toList())
            try {
                val generation = PatchGenerationPlan.compile(authority, plans)
                val prepared = runtime.prepare(generation)
                return Outcome(prepared, survivors(states), drops.toList())
            } catch (failure: Throwable) {
                rethrowUnskippable(failure)
                if (retried) throw failure
                val culprits = attributedOptionals(failure, states)
                // No optional survivor can be blamed, so the failure is treated as fatal.
                if (culprits.isEmpty()) throw failure
                for ((state, operation) in culprits) {
                    drop(state, operation, "joint preflight refused: ${boundedReason(failure)}")
                }
                // This may throw if a required operation depends on a culprit just dropped.
                cascadeAfterDrops(states)
                retried = true
            }
        }
    }

    private fun attributedOptionals(
        failure: Throwable,
        states: List<SliceState>,
    ): List<Pair<SliceState, PatchOperation>> {
        val attributed = (failure as? PatchTransformException)?.operationId
        // Without an operation id, a survivor is matched when its id text appears anywhere in the
        // message; with no message, the empty string matches no non-empty id.
        val message = failure.message ?: ""
        return states.flatMap { state ->
            state.survivors().filter {
                // Only optional survivors qualify, so required operations are never dropped here.
                it.optional &&
                    if (attributed != null) attributed == it.operationId
                    else it.operationId.value in message
            }.map { state to it }
        }
    }

    private fun rethrowUnskippable(failure: Throwable) {
        // Covers `OutOfMemoryError` and `StackOverflowError`, which no skip should swallow.
        if (failure is VirtualMachineError) throw failure
        if (failure is PatchRuntimeException && failure.code == PatchRuntimeException.Code.ROLLBACK_FAILED) throw failure
    }

    private fun drop(state: SliceState, operation: PatchOperation, reason: String) {
        // Keeps the rule that each operation is dropped at most once; a repeat throws
        // `IllegalStateException`.
        check(state.dropped.add(operation.operationId)) {
            "patch ${operation.operationId} was dropped twice"
        }
        val record = Drop(state.packageId, selector(operation), reason)
        drops += record
        // Every drop goes to both the log and the sink, in the same order as `drops`.
        logger.info("patch skipped: {} ({})", record.selector, record.reason)
        sink.report(record.packageId, record.selector, record.reason)
    }

    /**
     * The ids of survivors from all slices are merged into one set.
     */
    private fun survivors(states: List<SliceState>): Set<PatchOperation.OperationId> =
        states.flatMapTo(HashSet()) { state -> state.survivors().map { it.operationId } }

    /**
     * Falls back to the exception's simple class name when there is no message.
     */
    private fun boundedReason(failure: Throwable): String =
        (failure.message ?: failure.javaClass.simpleName).take(384)

    /**
     * An inner class, so that `compile` can use the preflight's `authority`.
     */
    private inner class SliceState(val plan: PatchPlan) {
        val packageId: String = plan.packageId.value
        // Insertion-ordered, so iteration follows drop order.
        val dropped = LinkedHashSet<PatchOperation.OperationId>()
        // Built from every operation of the original plan, dropped ones included, so selectors and
        // closures can still resolve them.
        private val byId = plan.orderedOperations.associateBy { it.operationId }

        fun operations() = plan.orderedOperations
        fun survivors() = plan.orderedOperations.filter { it.operationId !in dropped }
        // An id not in this plan is shown as its raw value.
        fun selectorOf(id: PatchOperation.OperationId): String =
            byId[id]?.let(::selector) ?: id.value

        /** The candidate plus the transitive closure of its original `after` edges. */
        fun afterClosure(operation: PatchOperation): List<PatchOperation> {
            val selected = HashSet<PatchOperation.OperationId>()
            fun visit(current: PatchOperation) {
                // A failed `add` means the operation was already visited, which also stops `after`
                // cycles. Dependencies not in this plan are ignored.
                if (!selected.add(current.operationId)) return
                for (dependency in current.after) byId[dependency]?.let(::visit)
            }
            visit(operation)
            // The closure is returned in the plan's original order, not in visit order.
            return plan.orderedOperations.filter { it.operationId in selected }
        }

        fun subsetPlan(operations: List<PatchOperation>): PatchPlan {
            val selected = HashSet<PatchOperation.OperationId>()
            for (operation in operations) selected.add(operation.operationId)
            return compile(selected)
        }

        /** The whole survivor plan, or null when every operation was dropped. */
        fun recompile(): PatchPlan? {
            val surviving = survivors()
            // When nothing was dropped, the original plan is returned as is, without recompiling.
            if (surviving.size == plan.orderedOperations.size) return plan
            if (surviving.isEmpty()) return null
            val selected = HashSet<PatchOperation.OperationId>()
            for (operation in surviving) selected.add(operation.operationId)
            return compile(selected)
        }

        private fun compile(selected: Set<PatchOperation.OperationId>): PatchPlan {
            val operations = plan.orderedOperations.filter { it.operationId in selected }
            // Each parent expansion keeps only its selected children and is removed when none
            // remain.
            val expansions = plan.parentExpansions.mapNotNull { expansion ->
                val children = expansion.children.filter { it.operationId in selected }
                if (children.isEmpty()) null
                else PatchPlan.ParentExpansion(expansion.parentId, children)
            }
            return PatchPlan.compile(
                plan.packageId, plan.buildId, authority, operations, expansions,
            )
        }
    }

    private companion object {
        /**
         * Built from owner binary name and method name only, so overloads of one method share a
         * selector.
         */
        fun selector(operation: PatchOperation): String =
            "${operation.target.ownerBinaryName}.${operation.target.methodName}"
    }
}
