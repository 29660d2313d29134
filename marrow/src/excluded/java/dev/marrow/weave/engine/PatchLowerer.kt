/*
 * Turns verified class bytes plus patch operations into rewritten class bytes, with fingerprints
 * and per-operation receipts. Three entry points gather operations from a single plan, one
 * generation, or a composite of generations. Each maps every operation id to its owning package
 * and authority, then hands off to lowerOperations. That method keeps only operations targeting
 * the parsed class and rejects unordered order-sensitive return-flow pairs. It then applies
 * operations in schedule order, reparsing after each rewrite and requiring an unchanged schema.
 * Top-level values define size limits, the shared ClassFile configuration and bootstrap
 * descriptors for emitted dynamic call sites.
 */
package dev.marrow.weave.engine

import dev.marrow.weave.Digest
import dev.marrow.weave.PatchDiagnostic
import dev.marrow.weave.PatchDiagnosticCode
import dev.marrow.weave.PatchGenerationPlan
import dev.marrow.weave.PatchOperation
import dev.marrow.weave.PatchPlan
import dev.marrow.weave.PlanOwner
import dev.marrow.weave.bootstrap.PatchBootstrap
import java.lang.classfile.ClassFile
import java.lang.constant.ClassDesc
import java.lang.constant.ConstantDescs
import java.util.ArrayDeque
import java.util.EnumMap

/** Lowers effective class bytes and patch plans into transformed class bytes. */
internal class PatchLowerer {

    /**
     * Wraps the plan in a list so both lookup maps attribute each of its operation ids to this
     * plan's package and authority; operations run in the plan's own order.
     */
    fun lower(effectiveBytes: ByteArray, plan: PatchPlan): LoweringResult {
        val operations = plan.orderedOperations
        return lowerOperations(
            effectiveBytes, operations, operationOwners(listOf(plan)), operationAuthorities(listOf(plan)),
        )
    }

    /**
     * Runs the generation's ordered operations, attributing each id to the first package plan in
     * packagePlans that lists it.
     */
    fun lower(effectiveBytes: ByteArray, generation: PatchGenerationPlan): LoweringResult =
        lowerOperations(
            effectiveBytes,
            generation.orderedOperations,
            operationOwners(generation.packagePlans),
            operationAuthorities(generation.packagePlans),
        )

    /**
     * Checks run in this order: duplicate authorities, PROCESS exclusivity, per-id agreement,
     * conflict-key ownership, cross-authority return-flow interplay, then overwrite exclusivity.
     * Every check throws before any bytes are rewritten.
     */
    fun lowerComposite(effectiveBytes: ByteArray, generations: Collection<PatchGenerationPlan>): LoweringResult {
        // Even with no generations the input is still parsed and verified, then returned unchanged
        // with equal fingerprints.
        if (generations.isEmpty()) return lowerOperations(effectiveBytes, emptyList(), emptyMap(), emptyMap())
        // EnumMap iterates in enum declaration order, so the merged operation order follows
        // authority order, not the order of the input collection.
        val byAuthority = EnumMap<PatchOperation.AuthorityScope, PatchGenerationPlan>(
            PatchOperation.AuthorityScope::class.java,
        )
        // putIfAbsent returns the earlier generation when the scope is already taken, so a second
        // generation for one authority throws instead of replacing the first.
        generations.forEach { generation ->
            if (byAuthority.putIfAbsent(generation.authority, generation) != null) {
                throw compositionFailure("Authority ${generation.authority} has two patch generations")
            }
        }
        val process = PatchOperation.AuthorityScope.PROCESS in byAuthority
        // PROCESS is allowed only alone; for example PROCESS plus NETWORK gives a map size of 2
        // and fails.
        if (process && byAuthority.size != 1) {
            throw compositionFailure("PROCESS patches cannot coexist with NETWORK or BACKEND patches")
        }

        // Identical operations offered by two generations collapse to one; the first seen is kept
        // and later copies skip every further check.
        val operationIds = HashMap<PatchOperation.OperationId, PatchOperation>()
        // Each conflict boundary may be claimed by one authority only.
        val conflictBoundaries = LinkedHashMap<String, CompositeBoundaryClaim>()
        val authorityClaims = ArrayList<CompositeBoundaryClaim>()
        val operations = ArrayList<PatchOperation>()
        byAuthority.values.forEach { generation ->
            generation.orderedOperations.forEach { operation ->
                val existing = operationIds.putIfAbsent(operation.operationId, operation)
                if (existing != null) {
                    // An id reused with an unequal operation fails here with
                    // IllegalArgumentException rather than a composition failure.
                    require(existing == operation) {
                        "Authority generations offer conflicting operations under one id ${operation.operationId}"
                    }
                    return@forEach
                }
                val boundary = CompositeBoundaryClaim(generation.authority, operation)
                // The first claim of a conflict key wins; a later claim by the same authority is
                // accepted, while one by another authority raises an authority-conflict diagnostic
                // on the later operation.
                val previous = conflictBoundaries.putIfAbsent(operation.conflictKey, boundary)
                if (previous != null && previous.authority != generation.authority) {
                    throw failure(
                        PatchDiagnostic(
                            PatchDiagnosticCode.PHYSICAL_COMPOSITION_AUTHORITY_CONFLICT,
                            operation.operationId,
                            PatchDiagnostic.Target(operation.target),
                        ),
                    )
                }
                // Only claims from other authorities are tested here; same-authority pairs are
                // left to the package and dependency checks in lowerOperations.
                val order = authorityClaims.firstOrNull {
                    it.authority != generation.authority && returnFlowInteraction(it.operation, operation)
                }
                if (order != null) {
                    throw compositionFailure(
                        "Authority operations ${order.operation.operationId} (${order.authority}) and " +
                            "${operation.operationId} (${generation.authority}) have order-sensitive return flow",
                    )
                }
                // An operation is recorded as a claim and added to the merged list only after
                // passing every check above.
                authorityClaims += boundary
                operations += operation
            }
        }
        // Keyed by target key; when two overwrites share a key the later one in merged order is
        // stored, and the earlier then fails the identity check below.
        val overwrites = HashMap<Any, PatchOperation>()
        operations.filterIsInstance<PatchOperation.Overwrite>().forEach {
            overwrites[it.target.key()] = it
        }
        if (overwrites.isNotEmpty()) {
            operations.forEach { operation ->
                val owner = overwrites[operation.target.key()] ?: return@forEach
                // Identity comparison means any other operation on an overwritten target,
                // including a second overwrite, is rejected.
                if (owner !== operation) {
                    throw compositionFailure(
                        "Overwrite ${owner.operationId} owns " +
                            "${operation.target.methodName}${operation.target.methodType.descriptorString()} exclusively; " +
                            "${operation.operationId} cannot compose with it",
                    )
                }
            }
        }
        // Ownership maps come from every package plan of every kept generation, so an id listed by
        // several packages is attributed to the first in authority order.
        val packages = byAuthority.values.flatMap(PatchGenerationPlan::packagePlans)
        return lowerOperations(
            effectiveBytes, operations, operationOwners(packages), operationAuthorities(packages),
        )
    }

    /**
     * putIfAbsent keeps the first package that lists an id; later listings never reassign it.
     */
    private fun operationOwners(packagePlans: Collection<PatchPlan>): Map<PatchOperation.OperationId, PlanOwner> {
        val owners = HashMap<PatchOperation.OperationId, PlanOwner>()
        packagePlans.forEach { plan ->
            plan.orderedOperations.forEach { owners.putIfAbsent(it.operationId, plan.packageId) }
        }
        return owners
    }

    /**
     * Same first-wins rule as operationOwners, but records the listing plan's authority scope.
     */
    private fun operationAuthorities(
        packagePlans: Collection<PatchPlan>,
    ): Map<PatchOperation.OperationId, PatchOperation.AuthorityScope> {
        val authorities = HashMap<PatchOperation.OperationId, PatchOperation.AuthorityScope>()
        packagePlans.forEach { plan ->
            plan.orderedOperations.forEach { authorities.putIfAbsent(it.operationId, plan.authority) }
        }
        return authorities
    }

    /**
     * Order of work: parse and verify the input, select operations for this class, enforce
     * return-flow ordering, validate targets, resolve physical sites, apply each operation with
     * receipts, then build the inspection. Every application step runs inside one ShareSlots
     * scope.
     */
    private fun lowerOperations(
        effectiveBytes: ByteArray,
        operations: List<PatchOperation>,
        operationOwners: Map<PatchOperation.OperationId, PlanOwner>,
        operationAuthorities: Map<PatchOperation.OperationId, PatchOperation.AuthorityScope>,
    ): LoweringResult {
        // Parsing happens before selection, so even a class no operation targets must parse and
        // verify.
        val effective = parseVerified(effectiveBytes, null, "effective input")
        val owner = binaryOwner(effective)
        // Operations for other classes are dropped by binary owner name, yet they still feed
        // operationsById below.
        val selected = operations.filter { it.target.ownerBinaryName == owner }
        val effectiveSnapshot = Digest.of(effectiveBytes)
        if (selected.isEmpty()) {
            // Nothing to apply: the original bytes come back with the same digest as both
            // fingerprints, a zero count and no inspection.
            return LoweringResult(effectiveBytes, effectiveSnapshot, effectiveSnapshot, 0, emptyList(), null)
        }
        // Built from all operations, so dependency chains may pass through operations that target
        // other classes.
        val operationsById = operations.associateBy { it.operationId }
        // Each unordered pair is checked once. An interacting pair must come from one package and
        // be ordered transitively in either direction; for example A after B passes, while A and B
        // with no path between them fails.
        for (leftIndex in selected.indices) {
            for (rightIndex in leftIndex + 1 until selected.size) {
                val left = selected[leftIndex]
                val right = selected[rightIndex]
                if (!returnFlowInteraction(left, right)) continue
                val leftPackage = operationOwners[left.operationId]
                val rightPackage = operationOwners[right.operationId]
                // Packages are compared only when both are known; an operation without a recorded
                // owner goes straight to the dependency rule.
                if (leftPackage != null && rightPackage != null && leftPackage != rightPackage) {
                    throw compositionFailure(
                        "Packages ${leftPackage.value} and ${rightPackage.value} contain order-sensitive " +
                            "return-flow operations ${left.operationId} and ${right.operationId}",
                    )
                }
                val leftAfterRight = transitivelyDependsOn(operationsById, left, right.operationId)
                val rightAfterLeft = transitivelyDependsOn(operationsById, right, left.operationId)
                if (!leftAfterRight && !rightAfterLeft) {
                    throw compositionFailure(
                        "Order-sensitive return-flow operations ${left.operationId} and ${right.operationId} " +
                            "require an explicit dependency order",
                    )
                }
            }
        }
        // Every target is validated before site resolution, so a bad target fails ahead of any
        // rewrite.
        selected.forEach { validateTarget(it, owner) }
        val physicalSites = try {
            resolvePhysicalSites(effective, selected, operationOwners, operationAuthorities)
        } catch (failure: PatchTransformException) {
            // A resolution failure is re-tagged with the owning package of the operation it names,
            // when it names one.
            throw failure.attribute(failure.operationId?.let(operationOwners::get))
        }
        // Every logical receipt of one physical plan must map to a single conflict key; otherwise
        // lowering stops with IllegalStateException.
        val physicalPlansByConflictKey = LinkedHashMap<String, MutableList<ResolvedPhysicalSitePlan>>()
        physicalSites.forEach { plan ->
            val conflictKeys = plan.logicalReceipts.map { operationsById.getValue(it.operationId).conflictKey }.distinct()
            if (conflictKeys.size != 1) error("One physical site spans distinct conflict keys")
            physicalPlansByConflictKey.getOrPut(conflictKeys.single()) { ArrayList() }.add(plan)
        }
        // Keeps, per operation, the receipt with the lowest physicalSiteIndex, which later goes
        // into that operation's receipt.
        val firstPhysicalReceipt = physicalSites.flatMap { it.logicalReceipts }
            .groupBy { it.operationId }
            .mapValues { group -> group.value.minBy { it.physicalSiteIndex } }

        // Captured once; after every step the reparsed model's signature must equal it or lowering
        // fails with SCHEMA_CHANGE.
        val originalSchema = schemaSignature(effective)
        // transformed and transformedModel always advance together, so each operation resolves
        // against the latest verified output.
        var transformed = effectiveBytes
        var transformedModel = effective
        // Per method key, the atoms from before the first change to that method; putIfAbsent keeps
        // the earliest view.
        val before = LinkedHashMap<String, List<Any>>()
        val receipts = HashMap<PatchOperation.OperationId, PatchInspectionSnapshot.OperationReceipt>()
        // Engine-owned temporary locals, per method key.
        val engineLocals = HashMap<String, MutableSet<Any>>()
        // One budget shared by all initialized-this anchors in this class.
        val initializedThisTrialBudget = InitializedThisVerifierTrialBudget()
        // Marks conflict keys whose physical plans are already materialized, so one
        // materialization covers every operation in them.
        val materializedConflictKeys = HashSet<String>()
        ShareSlots.scope {
            // Share declarations for all selected injects are made before any operation applies,
            // keyed by name plus descriptor and by the authority|package owner string.
            selected.forEach { operation ->
                if (operation is PatchOperation.Inject && operation.shares.isNotEmpty()) {
                    ShareSlots.declare(
                        "${operation.target.methodName}${operation.target.methodType.descriptorString()}",
                        shareOwner(operationAuthorities, operationOwners, operation),
                        operation,
                    )
                }
            }
            // Operations run in loweringSchedule order, not selection order, and the share owner
            // is switched before each one.
            loweringSchedule(selected).forEach { operation ->
                ShareSlots.owner(shareOwner(operationAuthorities, operationOwners, operation))
                // The physical path applies only when some plan under this key contains this very
                // operation; otherwise the per-operation path below handles it even if its key has
                // plans.
                val physicalPlans = physicalPlansByConflictKey[operation.conflictKey]
                    ?.takeIf { plans -> plans.any { plan -> plan.logicalReceipts.any { it.operationId == operation.operationId } } }
                if (physicalPlans != null) {
                    // The first scheduled operation of a key materializes every plan for it; later
                    // operations of that key return here because their receipts were already
                    // written.
                    if (!materializedConflictKeys.add(operation.conflictKey)) return@forEach
                    val operationIds = physicalPlans.flatMap { it.logicalReceipts }.map { it.operationId }.toSet()
                    val plannedOperations = selected.filter { it.operationId in operationIds }
                    val method = resolveMethod(transformedModel, operation)
                    // Maps each planned operation to a Triple of observed count, selected sites
                    // and baseline atom digest, gathered before the rewrite so failure receipts
                    // can report them.
                    val baseline = plannedOperations.associate { planned ->
                        // Resolve against the effective input, not a sibling site
                        // whose rewrite has already been applied. Every
                        // physical-plan member has an anchor.
                        val baselineMethod = resolveMethod(effective, planned)
                        val selection = requireNotNull(resolveAnchorSelection(baselineMethod, planned))
                        planned.operationId to Triple(
                            observedSites(baselineMethod, planned, emptyList()),
                            selectedSites(baselineMethod, planned, emptyList(), selection),
                            atomDigest(atoms(baselineMethod)),
                        )
                    }
                    try {
                        val methodKey = methodKey(method)
                        // The before view here comes from the effective input, while the
                        // per-operation path below reads the current model.
                        before.putIfAbsent(methodKey, atoms(resolveMethod(effective, operation)))
                        val locals = engineLocals.getOrPut(methodKey) { LinkedHashSet() }
                        // Engine locals created during the rewrite are merged into this method's
                        // set so later steps on the same method can see them.
                        val changed = EngineLocalProvenance.collecting(locals) {
                            materializePhysicalRewriteSites(transformedModel, method, physicalPlans, operationsById)
                        }
                        transformed = changed.first
                        locals += changed.second
                        transformedModel = parseVerified(transformed, operation.operationId, "lowered physical output")
                        val afterMethod = resolveMethod(transformedModel, operation)
                        val afterDigest = atomDigest(atoms(afterMethod))
                        // All planned operations share one after digest because they were
                        // rewritten in one pass.
                        plannedOperations.forEach { planned ->
                            val evidence = baseline.getValue(planned.operationId)
                            receipts[planned.operationId] = receipt(
                                planned,
                                evidence.first,
                                evidence.second,
                                PatchInspectionSnapshot.Outcome.APPLIED,
                                "",
                                evidence.third,
                                afterDigest,
                                firstPhysicalReceipt.getValue(planned.operationId),
                            )
                        }
                    } catch (failure: PatchTransformException) {
                        // Each planned operation gets a FAILED receipt with a message capped at
                        // 256 and identical before and after digests; the rethrow then ends
                        // lowering.
                        val translated = failure.attribute(operationOwners[operation.operationId])
                        plannedOperations.forEach { planned ->
                            val evidence = baseline.getValue(planned.operationId)
                            receipts[planned.operationId] = receipt(
                                planned, evidence.first, evidence.second, PatchInspectionSnapshot.Outcome.FAILED,
                                translated.message.bounded(256), evidence.third, evidence.third,
                                firstPhysicalReceipt.getValue(planned.operationId),
                            )
                        }
                        throw translated
                    } catch (failure: IllegalArgumentException) {
                        // ClassFile rejections arrive as IllegalArgumentException and are
                        // rewrapped as CLASSFILE_VERIFY_FAILED so callers see one exception type.
                        val translated = PatchTransformException(
                            PatchTransformException.Code.CLASSFILE_VERIFY_FAILED,
                            operation.operationId,
                            "Class-File physical lowering could not emit verifier-valid bytecode for " +
                                "${operation.operationId}: ${failure.message}",
                            failure,
                        )
                        plannedOperations.forEach { planned ->
                            val evidence = baseline.getValue(planned.operationId)
                            receipts[planned.operationId] = receipt(
                                planned, evidence.first, evidence.second, PatchInspectionSnapshot.Outcome.FAILED,
                                translated.message.bounded(256), evidence.third, evidence.third,
                                firstPhysicalReceipt.getValue(planned.operationId),
                            )
                        }
                        throw translated
                    }
                    // The schema check runs only after a successful materialization, since
                    // failures above rethrow.
                    val afterSchema = schemaSignature(transformedModel)
                    if (originalSchema != afterSchema) {
                        throw failure(
                            PatchTransformException.Code.SCHEMA_CHANGE,
                            operation.operationId,
                            "Loaded-class schema changed while materializing ${operation.operationId}",
                        )
                    }
                    return@forEach
                }
                // Defaults let a failure before evidence is gathered still produce a receipt with
                // zero observed sites and the empty digest.
                var observed = 0
                var selectedSites = emptyList<Any>()
                var beforeDigest = EMPTY_ATOM_DIGEST
                try {
                    val method = resolveMethod(transformedModel, operation)
                    val methodKey = methodKey(method)
                    before.putIfAbsent(methodKey, atoms(method))
                    // Initialized-this anchors resolve their boundaries on the
                    // current generation, sharing one verifier-trial budget.
                    val initializedBoundaries = if (
                        operation is PatchOperation.Inject &&
                        operation.anchor is PatchOperation.InjectAnchor.InitializedThis
                    ) {
                        // Boundaries resolve on the current model, drawing on the class-wide trial
                        // budget.
                        initializedThisBoundaries(transformedModel, method, operation, initializedThisTrialBudget)
                    } else {
                        emptyList()
                    }
                    // Anchored operations record provenance from the effective input.
                    val baselineMethod = resolveMethod(effective, operation)
                    // A failed effective-input selector is rethrown only after
                    // its evidence has been recorded.
                    var baselineFailure: PatchTransformException? = null
                    // A null selection without a failure leaves provenance on the current method
                    // rather than the effective baseline.
                    val evidenceSelection = try {
                        resolveAnchorSelection(baselineMethod, operation)
                    } catch (failure: PatchTransformException) {
                        baselineFailure = failure
                        null
                    }
                    val provenanceMethod =
                        if (evidenceSelection != null || baselineFailure != null) baselineMethod else method
                    selectedSites = selectedSites(
                        provenanceMethod, operation, initializedBoundaries, evidenceSelection,
                    )
                    observed = observedSites(provenanceMethod, operation, initializedBoundaries)
                    // The before digest is taken from the current method, not the baseline used
                    // for provenance.
                    beforeDigest = atomDigest(atoms(method))
                    // Rethrown only now, so the failure receipt carries the evidence gathered just
                    // above.
                    baselineFailure?.let { throw it }
                    val anchor = if (evidenceSelection != null) {
                        // Baseline and current selections are compared by size only; for example
                        // two baseline sites against three current matches fails.
                        val current = checkNotNull(resolveAnchorSelection(method, operation))
                        if (current.size != evidenceSelection.size) {
                            // Baseline and current anchor sites must correspond one to one.
                            throw failure(
                                PatchTransformException.Code.ANCHOR_CARDINALITY_MISMATCH,
                                operation.operationId,
                                "the anchor's ${evidenceSelection.size} baseline site(s) no longer correspond " +
                                    "1:1 on the instrumented method (${current.size} matches); declare an " +
                                    "explicit order for the conflicting operations",
                            )
                        }
                        current
                    } else {
                        null
                    }
                    val locals = engineLocals.getOrPut(methodKey) { LinkedHashSet() }
                    val changed = EngineLocalProvenance.collecting(locals) {
                        applyOperation(transformedModel, operation, initializedBoundaries, anchor)
                    }
                    transformed = changed.first
                    locals += changed.second
                    // The output is reparsed and verified before its receipt is written, so a
                    // verification failure yields a FAILED receipt instead.
                    transformedModel = parseVerified(transformed, operation.operationId, "lowered output")
                    val afterMethod = resolveMethod(transformedModel, operation)
                    receipts[operation.operationId] = receipt(
                        operation, observed, selectedSites, PatchInspectionSnapshot.Outcome.APPLIED, "",
                        beforeDigest, atomDigest(atoms(afterMethod)),
                    )
                } catch (failure: PatchTransformException) {
                    // Before and after digests are equal in a failure receipt because no bytes
                    // were kept.
                    val translated = failure.attribute(operationOwners[operation.operationId])
                    receipts[operation.operationId] = receipt(
                        operation, observed, selectedSites, PatchInspectionSnapshot.Outcome.FAILED,
                        translated.message.bounded(256), beforeDigest, beforeDigest,
                    )
                    throw translated
                } catch (failure: IllegalArgumentException) {
                    // Class-File reports bytecode it cannot emit validly with an
                    // IllegalArgumentException; record it as a verifier failure.
                    val translated = PatchTransformException(
                        code = PatchTransformException.Code.CLASSFILE_VERIFY_FAILED,
                        operationId = operation.operationId,
                        message = "Class-File lowering could not emit verifier-valid bytecode for " +
                            "${operation.operationId}: ${failure.message}",
                        cause = failure,
                    )
                    receipts[operation.operationId] = receipt(
                        operation, observed, selectedSites, PatchInspectionSnapshot.Outcome.FAILED,
                        translated.message.bounded(256), beforeDigest, beforeDigest,
                    )
                    throw translated
                }
                // Every successful operation is followed by this check, so a schema change is
                // caught at the step that caused it.
                val afterSchema = schemaSignature(transformedModel)
                if (originalSchema != afterSchema) {
                    throw failure(
                        PatchTransformException.Code.SCHEMA_CHANGE,
                        operation.operationId,
                        "Loaded-class schema changed while lowering ${operation.operationId}",
                    )
                }
            }
        }

        // getValue requires every selected operation to hold a receipt; receipts are listed in
        // selection order, not schedule order.
        val snapshot = Digest.of(transformed)
        val inspection = inspection(
            owner, effectiveSnapshot, transformed, transformedModel, before,
            selected.map { receipts.getValue(it.operationId) },
        )
        return LoweringResult(
            classBytes = transformed,
            effectiveFingerprint = effectiveSnapshot,
            transformedFingerprint = snapshot,
            operationCount = selected.size,
            physicalSites = physicalSites,
            inspection = inspection,
        )
    }

    /**
     * Breadth-first walk over after-links starting at the operation's direct dependencies; the
     * seen set stops cycles and unknown ids add no edges. Example: A.after is B and B.after is C,
     * so asking whether A depends on C returns true.
     */
    private fun transitivelyDependsOn(
        operations: Map<PatchOperation.OperationId, PatchOperation>,
        operation: PatchOperation,
        dependency: PatchOperation.OperationId,
    ): Boolean {
        val pending = ArrayDeque<PatchOperation.OperationId>().apply { addAll(operation.after) }
        val seen = HashSet<PatchOperation.OperationId>()
        while (pending.isNotEmpty()) {
            val current = pending.removeFirst()
            if (!seen.add(current)) continue
            if (current == dependency) return true
            pending.addAll(operations[current]?.after.orEmpty())
        }
        return false
    }

    /**
     * Owner string is authority name, a bar, then package value; unknown parts become empty,
     * giving just "|" when neither is known.
     */
    private fun shareOwner(
        authorities: Map<PatchOperation.OperationId, PatchOperation.AuthorityScope>,
        owners: Map<PatchOperation.OperationId, PlanOwner>,
        operation: PatchOperation,
    ): String = "${authorities[operation.operationId]?.name.orEmpty()}|${owners[operation.operationId]?.value.orEmpty()}"

    /**
     * Bytes are cloned on the way in and on every read, so callers cannot alter stored output;
     * physicalSites is held as an unmodifiable copy.
     */
    class LoweringResult(
        /** Transformed output, copied defensively. */
        classBytes: ByteArray,
        val effectiveFingerprint: Digest,
        val transformedFingerprint: Digest,
        val operationCount: Int,
        physicalSites: List<ResolvedPhysicalSitePlan>,
        /** Inspection evidence, absent when no operation targets the class. */
        val inspection: PatchInspectionSnapshot.ClassInspection?,
    ) {
        private val boundClassBytes = classBytes.clone()
        val physicalSites: List<ResolvedPhysicalSitePlan> = java.util.List.copyOf(physicalSites)
        val classBytes: ByteArray get() = boundClassBytes.clone()
    }
}

/**
 * The JVM caps a method's code array at 65,535 bytes.
 */
internal const val JVM_CODE_LENGTH_LIMIT = 65_535
internal const val MAX_INSPECTION_ATOMS = 4_096
internal const val MAX_DIFF_ATOMS = 96
// JVM method descriptors have a hard 255-slot ceiling.
internal const val MAX_DECISION_INPUT_SLOTS = 252
internal const val MAX_REWRITE_INPUT_SLOTS = 250
private const val MAX_INITIALIZED_THIS_TRIALS_PER_CLASS = 96

/**
 * Stack maps are regenerated on each build, output gets a fresh constant pool, and hierarchy
 * queries during stack map generation go to LoweringHierarchy.classInfo.
 */
internal val CLASS_FILE: ClassFile =
        ClassFile.of(
            ClassFile.StackMapsOption.GENERATE_STACK_MAPS,
            ClassFile.ConstantPoolSharingOption.NEW_POOL,
            ClassFile.ClassHierarchyResolverOption.of(LoweringHierarchy::classInfo),
        )

/**
 * Descriptor built from PatchBootstrap's runtime class name, so emitted call sites name that class
 * as bootstrap owner.
 */
private val BOOTSTRAP =
        ClassDesc.of(
            PatchBootstrap::class.java.name,
        )

internal val BOOTSTRAP_OWNER: ClassDesc = BOOTSTRAP
internal const val CONTINUE_FIELD = "CONTINUE"

// Bootstrap method descriptors for the dynamic call sites emitted into patched classes.
internal val BSM_NOOP =
        ConstantDescs.ofCallsiteBootstrap(
            BOOTSTRAP,
            "bootstrapNoop",
            ConstantDescs.CD_CallSite,
            ConstantDescs.CD_String,
            ConstantDescs.CD_int,
        )

internal val BSM_IDENTITY =
        ConstantDescs.ofCallsiteBootstrap(
            BOOTSTRAP,
            "bootstrapIdentity",
            ConstantDescs.CD_CallSite,
            ConstantDescs.CD_String,
            ConstantDescs.CD_int,
        )

/**
 * Beyond the String and int static arguments every bootstrap here takes, this one adds a
 * MethodHandle and a String.
 */
internal val BSM_ORIGINAL =
        ConstantDescs.ofCallsiteBootstrap(
            BOOTSTRAP,
            "bootstrapOriginal",
            ConstantDescs.CD_CallSite,
            ConstantDescs.CD_String,
            ConstantDescs.CD_int,
            ConstantDescs.CD_MethodHandle,
            ConstantDescs.CD_String,
        )

/**
 * Adds one Object static argument after the shared String and int.
 */
internal val BSM_CONSTANT_ORIGINAL =
        ConstantDescs.ofCallsiteBootstrap(
            BOOTSTRAP,
            "bootstrapConstantOriginal",
            ConstantDescs.CD_CallSite,
            ConstantDescs.CD_String,
            ConstantDescs.CD_int,
            ConstantDescs.CD_Object,
        )

internal val BSM_RECEIVER =
        ConstantDescs.ofCallsiteBootstrap(
            BOOTSTRAP,
            "bootstrapReceiver",
            ConstantDescs.CD_CallSite,
            ConstantDescs.CD_String,
            ConstantDescs.CD_int,
        )

internal val BSM_DECISION =
        ConstantDescs.ofCallsiteBootstrap(
            BOOTSTRAP,
            "bootstrapDecision",
            ConstantDescs.CD_CallSite,
            ConstantDescs.CD_String,
            ConstantDescs.CD_int,
        )

/**
 * Prefixes the message with the package in brackets at most once. The failure comes back unchanged
 * when it has a diagnostic, no package is known, it has no message, or the message already starts
 * with a bracket. Example: "bad anchor" with package core becomes "[core] bad anchor". Code,
 * operation id and cause carry over.
 */
internal fun attribute(
    failure: PatchTransformException,
    owningPackage: PlanOwner?,
): PatchTransformException {
    val message = failure.message
    if (
        failure.diagnostic != null ||
        owningPackage == null ||
        message == null ||
        message.startsWith("[")
    )
        return failure
    return PatchTransformException(
        failure.code,
        failure.operationId,
        "[${owningPackage.value}] $message",
        failure.cause,
    )
}
