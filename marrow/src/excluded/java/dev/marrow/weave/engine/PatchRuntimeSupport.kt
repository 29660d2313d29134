/*
 * Turns a patch generation plan plus caller-supplied method handles into the bindings for one
 * bootstrap layer, and supplies a few stateless helpers around that step. resolveBindings first
 * checks the supplied handler map against the plan's handler keys and descriptors. It then folds
 * every physical site's operations into a single handle whose type must stay the site's bridge
 * type, and binds each remaining operation directly by its id. The result carries the layer mapped
 * from the plan's authority, the plan fingerprint, the bindings and an operation-to-handler-key
 * map. No helper keeps mutable state between calls.
 */
package dev.marrow.weave.engine

import dev.marrow.weave.PatchGenerationPlan
import dev.marrow.weave.PatchOperation
import dev.marrow.weave.bootstrap.PatchBootstrap
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.time.Duration
import java.util.IdentityHashMap
import java.util.Objects
import java.util.TreeMap

internal object PatchRuntimeSupport {
    /**
     * Immutable list holding each of the three authority scopes once; its position order is the
     * close sequence.
     */
    val CLOSE_ORDER: List<PatchOperation.AuthorityScope> = listOf(
        PatchOperation.AuthorityScope.BACKEND,
        PatchOperation.AuthorityScope.NETWORK,
        PatchOperation.AuthorityScope.PROCESS,
    )

    /**
     * Duration.ofDays(1) is 86,400 seconds.
     */
    val HARD_CLOSE_DRAIN_WAIT: Duration = Duration.ofDays(1)

    /**
     * Keeps the first occurrence of each drain by reference identity, not equals, in input order;
     * two equal but distinct drain objects are both retained.
     */
    fun identityDistinctDrains(candidates: Collection<PatchBootstrap.Drain>): List<PatchBootstrap.Drain> {
        val seen = java.util.Collections.newSetFromMap(IdentityHashMap<PatchBootstrap.Drain, Boolean>())
        val retained = ArrayList<PatchBootstrap.Drain>(candidates.size)
        for (drain in candidates) {
            if (seen.add(drain)) retained.add(drain)
        }
        // List.copyOf gives an unmodifiable result, so callers cannot change the retained set.
        return java.util.List.copyOf(retained)
    }

    /**
     * Builds "SimpleName: message", using "no message" when the message is null, and keeps at most
     * the first 512 characters; a 600-character text comes back as its first 512.
     */
    fun boundedDiagnostic(failure: Throwable): String {
        val redacted = "${failure.javaClass.simpleName}: ${Objects.toString(failure.message, "no message")}"
        return if (redacted.length <= 512) redacted else redacted.substring(0, 512)
    }

    /**
     * With no else branch, this when compiles only while it covers every AuthorityScope value, so
     * a new scope needs a mapping here.
     */
    fun layer(authority: PatchOperation.AuthorityScope): PatchBootstrap.Layer = when (authority) {
        PatchOperation.AuthorityScope.NETWORK -> PatchBootstrap.Layer.NETWORK
        PatchOperation.AuthorityScope.BACKEND -> PatchBootstrap.Layer.BACKEND
        PatchOperation.AuthorityScope.PROCESS -> PatchBootstrap.Layer.PROCESS
    }

    /**
     * Maps records one-to-one in order; the public original fingerprint is taken from the record's
     * effective fingerprint.
     */
    fun toPublicRecords(records: List<PatchClassTransformer.TransformRecord>): List<Transformation> {
        return records.map { record ->
            Transformation(
                ownerBinaryName = record.ownerBinaryName,
                originalFingerprintHex = record.effectiveFingerprint.value,
                transformedFingerprintHex = record.transformedFingerprint.value,
                operationCount = record.operationCount,
            )
        }
    }

    /**
     * Validation runs before any composition, so a bad handler map fails without building handles.
     * Sites are processed in bindingId order, then unconsumed operations in plan order. Each
     * failure is a PatchRuntimeException whose code names the kind of fault.
     */
    fun resolveBindings(
        plan: PatchGenerationPlan,
        suppliedHandlers: Map<String, MethodHandle>,
        physicalSites: List<ResolvedPhysicalSitePlan>,
        resolveTargetClass: (String) -> Class<*>,
    ): PatchBootstrap.LayerGeneration {
        // Rejects any composed step whose descriptor differs from the site's bridge type.
        fun requireBridgeStep(site: ResolvedPhysicalSitePlan, step: String, handle: MethodHandle): MethodHandle {
            // Descriptor strings compare exact types, so a step returning Integer where the bridge
            // returns int is rejected.
            val expected = site.bridgeType.descriptorString()
            val observed = handle.type().descriptorString()
            if (expected != observed) {
                throw PatchRuntimeException(
                    PatchRuntimeException.Code.HANDLER_DESCRIPTOR_MISMATCH,
                    "Physical binding ${site.key.bindingId} $step has descriptor $observed, expected bridge $expected",
                )
            }
            return handle
        }
        val operations = plan.orderedOperations
        // A TreeMap keeps keys sorted, which makes the missing-handler list below come out in a
        // stable order.
        val expectedHandlers = TreeMap<String, String>()
        val permittedRawHandlers = HashSet<String>()
        for (operation in operations) {
            val key = operation.handler
            // Several operations may share one handler key, but only if each declares the same
            // method type; the first descriptor seen is the one compared against.
            val current = expectedHandlers.putIfAbsent(key.value, key.methodType.descriptorString())
            if (current != null && current != key.methodType.descriptorString()) {
                throw PatchRuntimeException(
                    PatchRuntimeException.Code.HANDLER_DESCRIPTOR_MISMATCH,
                    "Handler key ${key.value} has conflicting IR descriptors",
                )
            }
            // Raw wrap keys are collected so that supplying them is not reported as undeclared;
            // their absence is only caught later, during site composition.
            if (PatchHandlerBinding.retainsRawHandler(operation.kind)) {
                permittedRawHandlers.add(PatchHandlerBinding.rawWrapHandlerKey(operation.operationId))
            }
        }

        // Lists declared keys absent from the supplied map, already sorted because they come from
        // the TreeMap.
        val missing = expectedHandlers.keys.filterNot(suppliedHandlers::containsKey)
        if (missing.isNotEmpty()) {
            throw PatchRuntimeException(
                PatchRuntimeException.Code.HANDLER_MISSING,
                "Patch generation is missing handlers $missing",
            )
        }
        // A supplied key is extra only if it is neither a declared handler key nor a permitted raw
        // wrap key; sorting keeps the message stable.
        val undeclared = suppliedHandlers.keys
            .filterNot(expectedHandlers::containsKey)
            .filterNot(permittedRawHandlers::contains)
            .sorted()
        if (undeclared.isNotEmpty()) {
            throw PatchRuntimeException(
                PatchRuntimeException.Code.HANDLER_EXTRA,
                "Patch generation supplied undeclared handlers $undeclared",
            )
        }

        val operationHandlers = HashMap<PatchOperation.OperationId, MethodHandle>()
        for (operation in operations) {
            val key = operation.handler
            val handle = suppliedHandlers[key.value]
                ?: throw NullPointerException("handler ${key.value}")
            // Each operation's handle must match its declared type exactly; since shared keys
            // already agree, a shared handle is checked against one descriptor.
            val actual = handle.type().descriptorString()
            val expected = key.methodType.descriptorString()
            if (actual != expected) {
                throw PatchRuntimeException(
                    PatchRuntimeException.Code.HANDLER_DESCRIPTOR_MISMATCH,
                    "Handler ${key.value} has descriptor $actual, expected $expected",
                )
            }
            operationHandlers[operation.operationId] = handle
        }

        // Insertion order is kept: site bindings in bindingId order first, then direct operation
        // bindings in plan order.
        val bindings = LinkedHashMap<String, MethodHandle>()
        val physicalOperations = HashSet<PatchOperation.OperationId>()
        for (site in physicalSites.sortedBy { it.key.bindingId }) {
            val replacement = site.replacement
            // The base handle comes from one of three cases: a constant producer, the
            // replacement's handler, or the innermost wrap's handler.
            val constant = site.inactiveOriginal.physicalFamily == PhysicalSiteFamily.CONSTANT
            var effective = if (constant) {
                // A constant site takes its anchor and owner from the first outer node, which must
                // be a ConstantRewrite or ModifyConstantValue; that node is then also folded on
                // top by the loop below.
                val representative = site.outer.firstOrNull()?.operation
                val anchor = when (representative) {
                    is PatchOperation.ConstantRewrite -> representative.anchor
                    is PatchOperation.ModifyConstantValue -> representative.anchor
                    else -> throw PatchRuntimeException(
                        PatchRuntimeException.Code.ACTIVATION_FAILED,
                        "Physical constant site ${site.key.bindingId} has no active node",
                    )
                }
                requireBridgeStep(
                    site,
                    "constant original",
                    PatchHandlerBinding.constantProducer(
                        anchor = anchor,
                        ownerBinaryName = representative!!.target.ownerBinaryName,
                        resolveTargetClass = resolveTargetClass,
                    ),
                )
            } else if (replacement != null) {
                // Marking the replacement as consumed keeps it out of the direct bindings added
                // after the site loop.
                physicalOperations.add(replacement.operation.operationId)
                requireBridgeStep(
                    site,
                    "replacement ${replacement.operation.operationId}",
                    operationHandlers.getValue(replacement.operation.operationId),
                )
            } else {
                // Without a replacement the first outer node is the innermost wrap; its handler
                // becomes the base and the loop starts after it.
                val innermost = site.outer.firstOrNull()
                    ?: throw PatchRuntimeException(
                        PatchRuntimeException.Code.ACTIVATION_FAILED,
                        "Physical site ${site.key.bindingId} has no active node",
                    )
                physicalOperations.add(innermost.operation.operationId)
                requireBridgeStep(
                    site,
                    "innermost wrap ${innermost.operation.operationId}",
                    operationHandlers.getValue(innermost.operation.operationId),
                )
            }

            // Index of the first outer node still to fold: 0 for constant and replacement sites, 1
            // when outer[0] already served as the base.
            val firstComposed = when {
                constant -> 0
                replacement != null -> {
                    // The receiver guard wraps a replacement only when at least one outer node
                    // will be folded over it.
                    if (site.outer.isNotEmpty()) {
                        effective = requireBridgeStep(
                            site,
                            "receiver guard",
                            PatchHandlerBinding.guardReplaceReceiver(replacement.operation, effective),
                        )
                    }
                    0
                }
                else -> 1
            }
            // Folds outward from the base; for outer = [wrapA, modifyB] with no replacement,
            // effective starts as wrapA's handler and becomes filterReturnValue(that, modifyB's
            // handler). Every step must keep the bridge descriptor.
            for (index in firstComposed until site.outer.size) {
                val node = site.outer[index]
                physicalOperations.add(node.operation.operationId)
                // filterReturnValue feeds the current chain's result into the modify handler, so
                // that handler must take and return the bridge return type.
                effective = if (node.compositionRole == CompositionRole.MODIFY) {
                    requireBridgeStep(
                        site,
                        "modify ${node.operation.operationId}",
                        MethodHandles.filterReturnValue(
                            effective,
                            operationHandlers.getValue(node.operation.operationId),
                        ),
                    )
                } else if (node.compositionRole == CompositionRole.MODIFY_ARGS) {
                    // Modify-args, condition and wrap steps use the raw handler stored under the
                    // derived raw wrap key, not the handle checked against the operation's own
                    // descriptor.
                    val rawHandlerKey = PatchHandlerBinding.rawWrapHandlerKey(node.operation.operationId)
                    val rawHandler = suppliedHandlers[rawHandlerKey]
                        ?: throw PatchRuntimeException(
                            PatchRuntimeException.Code.HANDLER_MISSING,
                            "Physical composition requires declared modify-args handler $rawHandlerKey",
                        )
                    // A MODIFY_ARGS node must carry a ModifyArgs operation; otherwise this cast
                    // throws ClassCastException, which the catch below does not convert.
                    val modification = node.operation as PatchOperation.ModifyArgs
                    try {
                        // Passes offset 0 for a STATIC anchor and 1 for any other invocation kind.
                        requireBridgeStep(
                            site,
                            "modify-args ${(node.operation as PatchOperation.ModifyArgs).operationId}",
                            ArgsBinding.bindArgs(
                                rawHandler,
                                effective,
                                if (modification.anchor.kind == PatchOperation.InvocationKind.STATIC) 0 else 1,
                            ),
                        )
                    } catch (cause: IllegalArgumentException) {
                        // Only IllegalArgumentException from folding is turned into a descriptor
                        // mismatch, keeping it as the cause; other exceptions propagate unchanged.
                        throw PatchRuntimeException(
                            PatchRuntimeException.Code.HANDLER_DESCRIPTOR_MISMATCH,
                            "Cannot fold modify-args ${(node.operation as PatchOperation.ModifyArgs).operationId} into ${site.key.bindingId}",
                            cause,
                        )
                    }
                } else if (node.compositionRole == CompositionRole.CONDITION) {
                    val rawHandlerKey = PatchHandlerBinding.rawWrapHandlerKey(node.operation.operationId)
                    val rawHandler = suppliedHandlers[rawHandlerKey]
                        ?: throw PatchRuntimeException(
                            PatchRuntimeException.Code.HANDLER_MISSING,
                            "Physical composition requires declared condition handler $rawHandlerKey",
                        )
                    try {
                        requireBridgeStep(
                            site,
                            "condition ${node.operation.operationId}",
                            PatchHandlerBinding.conditionGuard(rawHandler, effective),
                        )
                    } catch (cause: IllegalArgumentException) {
                        throw PatchRuntimeException(
                            PatchRuntimeException.Code.HANDLER_DESCRIPTOR_MISMATCH,
                            "Cannot fold condition ${node.operation.operationId} into ${site.key.bindingId}",
                            cause,
                        )
                    }
                } else {
                    // Any role other than MODIFY, MODIFY_ARGS and CONDITION is folded as a wrap
                    // whose next step is the chain built so far.
                    val rawHandlerKey = PatchHandlerBinding.rawWrapHandlerKey(node.operation.operationId)
                    val rawHandler = suppliedHandlers[rawHandlerKey]
                        ?: throw PatchRuntimeException(
                            PatchRuntimeException.Code.HANDLER_MISSING,
                            "Physical composition requires declared wrap handler $rawHandlerKey",
                        )
                    try {
                        requireBridgeStep(
                            site,
                            "wrap ${node.operation.operationId}",
                            PatchHandlerBinding.bindWrapToNext(node.operation, rawHandler, effective),
                        )
                    } catch (cause: IllegalArgumentException) {
                        throw PatchRuntimeException(
                            PatchRuntimeException.Code.HANDLER_DESCRIPTOR_MISMATCH,
                            "Cannot fold wrap ${node.operation.operationId} into ${site.key.bindingId}",
                            cause,
                        )
                    }
                }
            }
            // A repeated bindingId is accepted only when the new handle equals the stored one; the
            // first handle stays in the map.
            val previous = bindings.putIfAbsent(site.key.bindingId, effective)
            if (previous != null && previous != effective) {
                throw PatchRuntimeException(
                    PatchRuntimeException.Code.ACTIVATION_FAILED,
                    "Physical binding collision at ${site.key.bindingId}",
                )
            }
        }

        // Operations no site consumed are bound directly under their operation id value; a
        // collision arises if that value equals a site bindingId or repeats.
        for (operation in operations) {
            if (operation.operationId !in physicalOperations) {
                val previous = bindings.put(
                    operation.operationId.value,
                    operationHandlers.getValue(operation.operationId),
                )
                if (previous != null) {
                    throw PatchRuntimeException(
                        PatchRuntimeException.Code.ACTIVATION_FAILED,
                        "Patch operation binding collision at ${operation.operationId}",
                    )
                }
            }
        }
        // The 4096 limit counts site and direct bindings together and is checked only after all
        // are built.
        if (bindings.size > 4096) {
            throw PatchRuntimeException(
                PatchRuntimeException.Code.ACTIVATION_FAILED,
                "Patch generation exceeds 4096 total bindings",
            )
        }
        // Covers every operation, physical ones included; associate keeps the last handler key if
        // an operation id repeats.
        val handlerKeys = operations.associate { it.operationId.value to it.handler.value }
        return PatchBootstrap.LayerGeneration(
            layer(plan.authority),
            plan.fingerprint.value,
            bindings,
            handlerKeys,
        )
    }
}
