/*
 * Compiles a collection of patch operations into an immutable plan with a fixed order and a
 * fingerprint. compile checks the input's size, its unique IDs and the parent expansion table,
 * then builds a graph from each operation's after list. It sorts that graph topologically and
 * breaks ties by OperationId, so the input order never affects the result. It then checks every
 * pair of operations against the graph for conflicts, and checks that each share id keeps one
 * type. The private constructor copies the lists and encodes everything into length-prefixed bytes
 * for the fingerprint.
 */
package dev.marrow.weave

import dev.marrow.weave.PatchOperation.AnchorWindow
import dev.marrow.weave.PatchOperation.AuthorityScope
import dev.marrow.weave.PatchOperation.ConstantAnchor
import dev.marrow.weave.PatchOperation.ContextCapture
import dev.marrow.weave.PatchOperation.FieldAnchor
import dev.marrow.weave.PatchOperation.InjectAnchor
import dev.marrow.weave.PatchOperation.IntrinsicAnchor
import dev.marrow.weave.PatchOperation.InvokeAnchor
import dev.marrow.weave.PatchOperation.OperationId
import dev.marrow.weave.PatchOperation.OperationKind
import dev.marrow.weave.PatchOperation.ProceedCarrier
import dev.marrow.weave.PatchOperation.ShareCapture
import dev.marrow.weave.PatchOperation.WindowBoundary
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.IOException
import java.io.UncheckedIOException
import java.nio.charset.StandardCharsets
import java.util.ArrayDeque
import java.util.EnumSet
import java.util.HashMap
import java.util.HashSet
import java.util.PriorityQueue
import java.util.TreeMap
import java.util.TreeSet

/** Deterministic dependency-complete patch plan. */
class PatchPlan private constructor(
    val packageId: PlanOwner,
    val buildId: PlanBuild,
    val authority: AuthorityScope,
    orderedOperations: List<PatchOperation>,
    parentExpansions: List<ParentExpansion>,
) {
    /**
     * Copied into an unmodifiable list. The fingerprint below reads this copy, so the digest
     * covers exactly what the plan exposes.
     */
    val orderedOperations: List<PatchOperation> = java.util.List.copyOf(orderedOperations)
    val parentExpansions: List<ParentExpansion> = java.util.List.copyOf(parentExpansions)
    /**
     * Property initializers run in declaration order, so this must stay below the two copies; if
     * it moved above them, this.orderedOperations and this.parentExpansions would still be null
     * when fingerprinting starts.
     */
    val fingerprint: Digest = fingerprint(
        packageId,
        buildId,
        authority,
        this.orderedOperations,
        this.parentExpansions,
    )

    /**
     * Orders children by operationId alone, so fullDigest plays no part in sorting or in the
     * parent's sortedness check.
     */
    data class ExpansionChild(
        val operationId: OperationId,
        val fullDigest: String,
    ) : Comparable<ExpansionChild> {
        init {
            // The digest must be exactly 64 characters of 0-9 or a-f; an uppercase or shorter
            // value fails construction.
            require(SHA256.matches(fullDigest)) { "Expansion child digest is not lowercase SHA-256" }
        }

        override fun compareTo(other: ExpansionChild): Int = operationId.compareTo(other.operationId)
    }

    /**
     * Groups expanded child operations under one parent. Its children must be non-empty, already
     * sorted by operationId and free of repeated IDs.
     */
    data class ParentExpansion(
        val parentId: OperationId,
        val children: List<ExpansionChild>,
    ) : Comparable<ParentExpansion> {
        init {
            require(children.isNotEmpty()) { "Parent expansion must contain at least one child" }
            // Compares the list with a sorted copy, so children given as [b, a] fail here rather
            // than being reordered.
            require(children == children.sorted()) { "Parent expansion children are not sorted" }
            require(children.map(ExpansionChild::operationId).toSet().size == children.size) {
                "Parent expansion repeats a child"
            }
        }

        /**
         * Sorts by parentId alone; compile uses this to put the expansion table in a canonical
         * order before fingerprinting.
         */
        override fun compareTo(other: ParentExpansion): Int = parentId.compareTo(other.parentId)
    }

    companion object {
        /**
         * Counts input entries before duplicate detection. 4097 entries fail even if some would
         * later be rejected as duplicates.
         */
        const val MAXIMUM_OPERATIONS = 4096
        private val SHA256 = Regex("[0-9a-f]{64}")
        /**
         * Two operations from this set on the same conflict key always conflict; one from this set
         * and one from CONDITION_KINDS need an explicit order check as well.
         */
        private val REPLACEMENT_KINDS = EnumSet.of(
            OperationKind.REPLACE_INVOKE,
            OperationKind.REPLACE_FIELD,
            OperationKind.REPLACE_NEW,
        )
        /**
         * Read only by requireFeasiblePhysicalComposition, which rejects a wrapper ordered before
         * a replacement on the same conflict key.
         */
        private val WRAP_KINDS = EnumSet.of(
            OperationKind.WRAP_INVOKE,
            OperationKind.WRAP_FIELD,
            OperationKind.WRAP_NEW,
        )
        private val CONDITION_KINDS = EnumSet.of(
            OperationKind.CONDITION_INVOKE,
            OperationKind.CONDITION_FIELD,
        )

        @JvmStatic
        fun compile(
            packageId: PlanOwner,
            buildId: PlanBuild,
            authority: AuthorityScope,
            input: Collection<PatchOperation>,
            parentExpansions: Collection<ParentExpansion> = emptyList(),
        ): PatchPlan {
            // Emptiness is checked before the size limit, so an empty input always reports
            // EMPTY_PLAN.
            if (input.isEmpty()) {
                throw failure(PatchPlanException.Code.EMPTY_PLAN, "Patch plan must not be empty")
            }
            if (input.size > MAXIMUM_OPERATIONS) {
                throw failure(PatchPlanException.Code.TOO_MANY_OPERATIONS, "Patch plan exceeds 4096 operations")
            }

            // The TreeMap keeps operations in OperationId order. Later passes iterate it, so the
            // pairwise checks, and therefore which conflict is reported first, do not depend on
            // input order. putIfAbsent returns the earlier entry on a repeated ID, so even two
            // identical operations fail.
            val operations = TreeMap<OperationId, PatchOperation>()
            input.forEach { operation ->
                operations.putIfAbsent(operation.operationId, operation)?.let {
                    throw failure(
                        PatchPlanException.Code.DUPLICATE_OPERATION,
                        "Duplicate patch operation ID: ${operation.operationId}",
                    )
                }
            }
            // Each expansion is rebuilt from a copy of its children, which reruns the init checks
            // on the copy and keeps later changes to the caller's list out of the plan. The table
            // is then sorted by parentId.
            val canonicalExpansions = parentExpansions
                .map { ParentExpansion(it.parentId, java.util.List.copyOf(it.children)) }
                .sorted()
            // Failures in this expansion block come from require, so they surface as
            // IllegalArgumentException and not as PatchPlanException.
            require(canonicalExpansions.map(ParentExpansion::parentId).toSet().size == canonicalExpansions.size) {
                "Parent expansion table repeats a parent"
            }
            // Only children are matched against the operations; the parentId itself is not looked
            // up here.
            canonicalExpansions.forEach { expansion ->
                expansion.children.forEach { child ->
                    require(operations.containsKey(child.operationId)) {
                        "Parent expansion ${expansion.parentId} names absent child ${child.operationId}"
                    }
                }
            }
            // Flattens every parent's children so that one child ID can appear under only one
            // parent in the whole table.
            require(canonicalExpansions.flatMap { it.children }.map(ExpansionChild::operationId).let {
                it.toSet().size == it.size
            }) { "An expanded child belongs to more than one parent" }

            // Edges run from a prerequisite to each operation that lists it in after. TreeSet
            // keeps the dependents sorted, so traversal order is stable. Every ID is seeded here,
            // so later getValue calls cannot miss.
            val outgoing = TreeMap<OperationId, MutableSet<OperationId>>()
            val indegrees = HashMap<OperationId, Int>()
            operations.keys.forEach {
                outgoing[it] = TreeSet()
                indegrees[it] = 0
            }
            // A dependency must name an operation in this plan; a dangling ID fails with
            // MISSING_DEPENDENCY before any sorting.
            operations.values.forEach { operation ->
                operation.after.forEach { dependency ->
                    if (!operations.containsKey(dependency)) {
                        throw failure(
                            PatchPlanException.Code.MISSING_DEPENDENCY,
                            "${operation.operationId} depends on unavailable operation $dependency",
                        )
                    }
                    // add returns false when after repeats a dependency, so the indegree rises
                    // once per distinct prerequisite. Counting the repeat would leave the
                    // operation above zero forever, and it would be reported as a cycle. An
                    // operation listing itself gets indegree 1 that never clears, and that too is
                    // reported as a cycle.
                    if (outgoing.getValue(dependency).add(operation.operationId)) {
                        indegrees[operation.operationId] = indegrees.getValue(operation.operationId) + 1
                    }
                }
            }

            // Kahn's algorithm with a min-priority queue: among all ready operations, the smallest
            // ID comes out first. If IDs compare a < b < c and c is after a, then ready starts as
            // {a, b}; a is taken, c becomes ready, and the order ends a, b, c.
            val ready = PriorityQueue<OperationId>()
            indegrees.forEach { (id, count) -> if (count == 0) ready.add(id) }
            val ordered = ArrayList<PatchOperation>(operations.size)
            while (ready.isNotEmpty()) {
                val next = ready.remove()
                ordered.add(operations.getValue(next))
                outgoing.getValue(next).forEach { dependent ->
                    val remaining = indegrees.getValue(dependent) - 1
                    indegrees[dependent] = remaining
                    if (remaining == 0) ready.add(dependent)
                }
            }
            // Operations that never reached indegree zero sit on a cycle or depend on one. All of
            // them are collected in sorted order, so the message is stable.
            if (ordered.size != operations.size) {
                val blocked = TreeSet<OperationId>()
                indegrees.forEach { (id, count) -> if (count > 0) blocked.add(id) }
                throw failure(
                    PatchPlanException.Code.DEPENDENCY_CYCLE,
                    "Patch dependency graph contains a cycle: $blocked",
                )
            }

            // Checks each unordered pair once, in ID order. At the 4096 limit that is 8,386,560
            // pairs, and some of them run two graph searches each.
            val byId: List<PatchOperation> = java.util.List.copyOf(operations.values)
            for (leftIndex in byId.indices) {
                val left = byId[leftIndex]
                for (rightIndex in leftIndex + 1 until byId.size) {
                    val right = byId[rightIndex]
                    // Any OVERWRITE shares its target with no other operation, whatever their
                    // dependency order. The error names the operation with the larger ID.
                    if (left.target.key() == right.target.key() &&
                        (left.kind == OperationKind.OVERWRITE || right.kind == OperationKind.OVERWRITE)
                    ) {
                        throw compositionConflict(PatchDiagnosticCode.PHYSICAL_COMPOSITION_ORDER_REQUIRED, right)
                    }
                    // Two replacements on the same conflict key always fail. A replacement paired
                    // with a condition fails as order-required even if the two are already
                    // ordered.
                    if (left.conflictKey == right.conflictKey) {
                        val leftReplacement = left.kind in REPLACEMENT_KINDS
                        val rightReplacement = right.kind in REPLACEMENT_KINDS
                        if (leftReplacement && rightReplacement) {
                            throw compositionConflict(PatchDiagnosticCode.PHYSICAL_DUPLICATE_REPLACEMENT, right)
                        }
                        if ((leftReplacement && right.kind in CONDITION_KINDS) ||
                            (rightReplacement && left.kind in CONDITION_KINDS)
                        ) {
                            throw compositionConflict(PatchDiagnosticCode.PHYSICAL_COMPOSITION_ORDER_REQUIRED, right)
                        }
                        // The graph is acyclic by now, so at most one of these two searches can
                        // succeed.
                        val leftBeforeRight = reachable(left.operationId, right.operationId, outgoing)
                        val rightBeforeLeft = reachable(right.operationId, left.operationId, outgoing)
                        // Operations on the same conflict key need an explicit path in the
                        // dependency graph, direct or transitive, in one direction or the other.
                        if (!leftBeforeRight && !rightBeforeLeft) {
                            throw compositionConflict(PatchDiagnosticCode.PHYSICAL_COMPOSITION_ORDER_REQUIRED, right)
                        }
                        requireFeasiblePhysicalComposition(left, right, leftBeforeRight, rightBeforeLeft)
                        requireFeasibleInvocationOrder(left, right, leftBeforeRight, rightBeforeLeft)
                    } else if (returnFlowInteraction(left, right)) {
                        val ordered =
                            reachable(left.operationId, right.operationId, outgoing) ||
                                reachable(right.operationId, left.operationId, outgoing)
                        // Either direction is enough, through any chain of dependencies.
                        if (!ordered) throw conflict(left, right, "missing explicit dependency order")
                    }
                }
            }
            // Keyed by "<target key>|<share id>". In ID order, the first operation to declare a
            // share fixes its type for that target.
            val shareTypes = HashMap<String, ShareCapture>()
            byId.forEach { operation ->
                if (operation is PatchOperation.Inject) {
                    operation.shares.forEach { share ->
                        val key = "${operation.target.key()}|${share.id}"
                        val known = shareTypes.putIfAbsent(key, share)
                        // When the types differ, the message lambda throws the PatchPlanException
                        // itself, so callers get OPERATION_CONFLICT and not the
                        // IllegalArgumentException that require would build. known is non-null
                        // inside the lambda, because it runs only when the condition fails.
                        require(known == null || known.type.descriptorString() == share.type.descriptorString()) {
                            throw failure(
                                PatchPlanException.Code.OPERATION_CONFLICT,
                                "Operation ${operation.operationId} declares share '${share.id}' as " +
                                    "${share.type.descriptorString()} but the method already carries it " +
                                    "as ${known!!.type.descriptorString()}; one share id keeps one type",
                            )
                        }
                    }
                }
            }
            // Passes the topological order, not the ID order used by the checks above.
            return PatchPlan(packageId, buildId, authority, ordered, canonicalExpansions)
        }

        /** Whether an operation emits its own synthetic return instruction. */
        private fun emitsSyntheticReturn(op: PatchOperation): Boolean =
            (op is PatchOperation.Inject && op.decides && op.anchor is InjectAnchor.MethodEntry) ||
                (op is PatchOperation.ModifyInvokeResult && op.decides) ||
                (op is PatchOperation.ModifyFieldValue && op.decides) ||
                (op is PatchOperation.ModifyNewResult && op.decides) ||
                (op is PatchOperation.ModifyIntrinsicValue && op.decides) ||
                (op is PatchOperation.ModifyArgument && op.decides) ||
                (op is PatchOperation.ModifyReceiver && op.decides) ||
                (op is PatchOperation.ModifyVariable && op.decides &&
                    op.anchor !is InjectAnchor.NormalReturn && op.anchor !is InjectAnchor.TailReturn)

        /** Whether an operation instruments the method's existing returned value. */
        private fun instrumentsReturnValue(op: PatchOperation): Boolean =
            op.kind == OperationKind.MODIFY_RETURN ||
                (op is PatchOperation.Inject && op.anchor is InjectAnchor.NormalReturn)

        /**
         * True only on the same target key, when one operation emits its own return and the other
         * acts on the method's existing returned value, such as a deciding Inject at MethodEntry
         * paired with MODIFY_RETURN. compile then demands an explicit order between them.
         */
        private fun returnFlowInteraction(left: PatchOperation, right: PatchOperation): Boolean {
            if (left.target.key() != right.target.key()) return false
            return (emitsSyntheticReturn(left) && instrumentsReturnValue(right)) ||
                (emitsSyntheticReturn(right) && instrumentsReturnValue(left))
        }

        /**
         * Runs only after at least one order direction has been found. A wrapper ordered before a
         * replacement on the same key is rejected as impossible, and the error names the
         * replacement. If neither operation is a replacement paired with a wrapper, nothing is
         * thrown.
         */
        private fun requireFeasiblePhysicalComposition(
            left: PatchOperation,
            right: PatchOperation,
            leftBeforeRight: Boolean,
            rightBeforeLeft: Boolean,
        ) {
            val replacementOutsideWrapper = when {
                left.kind in REPLACEMENT_KINDS && right.kind in WRAP_KINDS && rightBeforeLeft -> left
                right.kind in REPLACEMENT_KINDS && left.kind in WRAP_KINDS && leftBeforeRight -> right
                else -> null
            }
            if (replacementOutsideWrapper != null) {
                throw compositionConflict(
                    PatchDiagnosticCode.PHYSICAL_COMPOSITION_ORDER_IMPOSSIBLE,
                    replacementOutsideWrapper,
                )
            }
        }

        /**
         * Two constant rewrites are exempt from timing checks. Intrinsic pairs that resolve to
         * distinct sites stop here as well. Otherwise invocation phases are compared by enum
         * ordinal, and a dependency must not run a later-phase operation before an earlier-phase
         * one. An operation without a phase skips the check.
         */
        private fun requireFeasibleInvocationOrder(
            left: PatchOperation,
            right: PatchOperation,
            leftBeforeRight: Boolean,
            rightBeforeLeft: Boolean,
        ) {
            if (isConstantComposition(left) && isConstantComposition(right)) return
            if (requireFeasibleIntrinsicSiteOrder(left, right, leftBeforeRight, rightBeforeLeft)) return
            val leftPhase = left.invocationPhase ?: return
            val rightPhase = right.invocationPhase ?: return
            if (leftBeforeRight && leftPhase.ordinal > rightPhase.ordinal) {
                throw conflict(left, right, "impossible invocation timing order $leftPhase -> $rightPhase")
            }
            if (rightBeforeLeft && rightPhase.ordinal > leftPhase.ordinal) {
                throw conflict(left, right, "impossible invocation timing order $rightPhase -> $leftPhase")
            }
        }

        /**
         * Returns false when the pair is not two intrinsic anchors with the same key, so the phase
         * check still runs. Anchors with the same key need equal windows and one selected
         * occurrence each. If left selects ordinal 2, right selects 0 and left comes first,
         * siteOrder is positive and the pair fails. Equal ordinals return false and fall through
         * to the phase check.
         */
        private fun requireFeasibleIntrinsicSiteOrder(
            left: PatchOperation,
            right: PatchOperation,
            leftBeforeRight: Boolean,
            rightBeforeLeft: Boolean,
        ): Boolean {
            val leftAnchor = intrinsicAnchor(left) ?: return false
            val rightAnchor = intrinsicAnchor(right) ?: return false
            if (leftAnchor.key() != rightAnchor.key()) return false
            if (leftAnchor.window != rightAnchor.window) {
                throw conflict(left, right, "impossible intrinsic site order: selector windows are not comparable")
            }
            val leftOrdinal = selectedIntrinsicOrdinal(leftAnchor)
            val rightOrdinal = selectedIntrinsicOrdinal(rightAnchor)
            if (leftOrdinal == null || rightOrdinal == null) {
                throw conflict(left, right, "impossible intrinsic site order: selector does not name one occurrence")
            }
            val siteOrder = leftOrdinal.compareTo(rightOrdinal)
            if (leftBeforeRight && siteOrder > 0) {
                throw conflict(left, right, "impossible intrinsic site order ordinal $leftOrdinal -> ordinal $rightOrdinal")
            }
            if (rightBeforeLeft && siteOrder < 0) {
                throw conflict(left, right, "impossible intrinsic site order ordinal $rightOrdinal -> ordinal $leftOrdinal")
            }
            return siteOrder != 0
        }

        private fun intrinsicAnchor(operation: PatchOperation): IntrinsicAnchor? = when (operation) {
            is PatchOperation.Inject -> (operation.anchor as? InjectAnchor.Intrinsic)?.intrinsic
            is PatchOperation.ModifyVariable -> (operation.anchor as? InjectAnchor.Intrinsic)?.intrinsic
            is PatchOperation.ModifyIntrinsicValue -> operation.anchor
            else -> null
        }

        /**
         * A negative ordinal means no occurrence is selected; an expected cardinality of 1 implies
         * the single occurrence, index 0.
         */
        private fun selectedIntrinsicOrdinal(anchor: IntrinsicAnchor): Int? = when {
            anchor.ordinal >= 0 -> anchor.ordinal
            anchor.expectedCardinality == 1 -> 0
            else -> null
        }

        private fun isConstantComposition(operation: PatchOperation): Boolean =
            operation is PatchOperation.ConstantRewrite || operation is PatchOperation.ModifyConstantValue

        /**
         * A breadth-first search over dependents. Each neighbour is tested before it is queued, so
         * start itself matches only if a cycle leads back to it. The visited set keeps a diamond
         * of dependencies from being expanded twice.
         */
        private fun reachable(
            start: OperationId,
            destination: OperationId,
            outgoing: Map<OperationId, Set<OperationId>>,
        ): Boolean {
            val pending = ArrayDeque<OperationId>()
            val visited = HashSet<OperationId>()
            pending.add(start)
            while (pending.isNotEmpty()) {
                val current = pending.removeFirst()
                if (!visited.add(current)) continue
                outgoing.getValue(current).forEach {
                    if (it == destination) return true
                    pending.addLast(it)
                }
            }
            return false
        }

        /**
         * Renders a structured diagnostic for the given operation into the exception message.
         */
        private fun compositionConflict(
            code: PatchDiagnosticCode,
            operation: PatchOperation,
        ): PatchPlanException = failure(
            PatchPlanException.Code.OPERATION_CONFLICT,
            PatchDiagnostic(code, operation.operationId, PatchDiagnostic.Target(operation.target)).render(),
        )

        /**
         * The message always quotes left's conflictKey, including in return-flow conflicts where
         * the two keys differ.
         */
        private fun conflict(
            left: PatchOperation,
            right: PatchOperation,
            reason: String,
        ): PatchPlanException = failure(
            PatchPlanException.Code.OPERATION_CONFLICT,
            "Operations ${left.operationId} and ${right.operationId} conflict at ${left.conflictKey}: $reason",
        )

        private fun failure(code: PatchPlanException.Code, message: String): PatchPlanException =
            PatchPlanException(code, message)

        /** Domain-separated binary canonical encoding; strings are length-prefixed. */
        private fun fingerprint(
            packageId: PlanOwner,
            buildId: PlanBuild,
            authority: AuthorityScope,
            operations: List<PatchOperation>,
            parentExpansions: List<ParentExpansion>,
        ): Digest = try {
            val bytes = ByteArrayOutputStream()
            DataOutputStream(bytes).use { output ->
                writeText(output, "dev.marrow.modulo/patch-plan/v1")
                writeText(output, packageId.value)
                writeText(output, buildId.value)
                writeText(output, authority.name)
                output.writeInt(operations.size)
                operations.forEach { operation ->
                    writeText(output, operation.operationId.value)
                    // OperationKind is an enum, so renaming a constant changes every fingerprint
                    // that contains it.
                    writeText(output, operation.kind.name)
                    writeText(output, operation.boundaryKey)
                    writeOperationPayload(output, operation)
                    output.writeInt(operation.target.expectedCardinality)
                    writeText(output, operation.handler.value)
                    writeText(output, operation.handler.methodType.descriptorString())
                    // Dependencies are written in the iteration order of after, so the same
                    // dependencies in a different order produce a different fingerprint.
                    output.writeInt(operation.after.size)
                    operation.after.forEach { writeText(output, it.value) }
                }
                // Expansions arrive already sorted by parentId from compile, and their children
                // are sorted by operationId.
                output.writeInt(parentExpansions.size)
                parentExpansions.forEach { expansion ->
                    writeText(output, expansion.parentId.value)
                    output.writeInt(expansion.children.size)
                    expansion.children.forEach { child ->
                        writeText(output, child.operationId.value)
                        writeText(output, child.fullDigest)
                    }
                }
            }
            Digest.of(bytes.toByteArray())
        } catch (failure: IOException) {
            throw UncheckedIOException(failure)
        }

        /**
         * DataOutputStream writes the length as a 4-byte big-endian int; "inject" becomes 00 00 00
         * 06 followed by its six UTF-8 bytes. The prefix keeps "ab"+"c" and "a"+"bc" apart.
         */
        private fun writeText(output: DataOutputStream, value: String) {
            val encoded = value.toByteArray(StandardCharsets.UTF_8)
            output.writeInt(encoded.size)
            output.write(encoded)
        }

        /**
         * Each operation type begins with its own tag string. Optional settings appear as marker
         * tags only when they are set, so a false decides or a NONE context writes no bytes at
         * all.
         */
        private fun writeOperationPayload(output: DataOutputStream, operation: PatchOperation) {
            when (operation) {
                is PatchOperation.Inject -> {
                    writeText(output, "inject")
                    when (val anchor = operation.anchor) {
                        InjectAnchor.MethodEntry -> writeText(output, "method-entry")
                        InjectAnchor.InitializedThis -> writeText(output, "initialized-this")
                        InjectAnchor.NormalReturn -> writeText(output, "normal-return")
                        InjectAnchor.TailReturn -> writeText(output, "tail-return")
                        InjectAnchor.ExceptionalExit -> writeText(output, "exceptional-exit")
                        is InjectAnchor.Invoke -> {
                            writeText(output, "invoke")
                            writeText(output, anchor.timing.name)
                            writeInvokeAnchor(output, anchor.invocation)
                            writeShiftBy(output, anchor.by)
                        }
                        is InjectAnchor.Field -> {
                            writeText(output, "field")
                            writeText(output, anchor.timing.name)
                            writeFieldAnchor(output, anchor.field)
                            writeShiftBy(output, anchor.by)
                        }
                        is InjectAnchor.Constant -> {
                            writeText(output, "constant")
                            writeConstantAnchor(output, anchor.constant)
                        }
                        is InjectAnchor.InvokeAssign -> {
                            writeText(output, "invoke-assign")
                            writeInvokeAnchor(output, anchor.invocation)
                            // The fuzz value and the count-prefixed skip list are written as raw
                            // ints.
                            output.writeInt(anchor.fuzz)
                            output.writeInt(anchor.skip.size)
                            anchor.skip.forEach { output.writeInt(it) }
                        }
                        is InjectAnchor.Intrinsic -> {
                            writeText(output, "intrinsic")
                            writeIntrinsicAnchor(output, anchor.intrinsic)
                        }
                    }
                    // Writes the same bytes that writeDecides and writeContext produce for the
                    // other operation types.
                    if (operation.decides) writeText(output, "decides")
                    if (operation.context != ContextCapture.NONE) {
                        writeText(output, "context")
                        writeText(output, operation.context.name)
                    }
                    if (operation.locals.isNotEmpty()) {
                        writeText(output, "locals")
                        output.writeInt(operation.locals.size)
                        operation.locals.forEach { writeText(output, it.key()) }
                    }
                    if (operation.shares.isNotEmpty()) {
                        writeText(output, "shares")
                        output.writeInt(operation.shares.size)
                        operation.shares.forEach { writeText(output, it.key()) }
                    }
                }
                is PatchOperation.InvokeRewrite -> {
                    writeText(output, "invoke-rewrite")
                    writeText(output, operation.mode.name)
                    writeInvokeAnchor(output, operation.anchor)
                    // Every rewrite type ends with its proceed carrier and the exactlyOnce flag.
                    writeProceed(output, operation.proceed, operation.exactlyOnce)
                }
                is PatchOperation.FieldRewrite -> {
                    writeText(output, "field-rewrite")
                    writeText(output, operation.mode.name)
                    writeFieldAnchor(output, operation.anchor)
                    writeProceed(output, operation.proceed, operation.exactlyOnce)
                }
                is PatchOperation.NewRewrite -> {
                    writeText(output, "new-rewrite")
                    writeText(output, operation.mode.name)
                    writeText(output, operation.anchor.ownerBinaryName)
                    writeText(output, operation.anchor.constructorType.descriptorString())
                    output.writeInt(operation.anchor.expectedCardinality)
                    writeWindow(output, operation.anchor.window)
                    writeOrdinal(output, operation.anchor.ordinal)
                    writeProceed(output, operation.proceed, operation.exactlyOnce)
                }
                is PatchOperation.ConstantRewrite -> {
                    writeText(output, "constant-rewrite")
                    writeConstantAnchor(output, operation.anchor)
                    writeProceed(output, operation.proceed, operation.exactlyOnce)
                }
                is PatchOperation.ModifyArgument -> {
                    writeText(output, "modify-argument")
                    writeInvokeAnchor(output, operation.anchor)
                    output.writeInt(operation.argumentIndex)
                    writeDecides(output, operation.decides)
                    writeContext(output, operation.context)
                }
                is PatchOperation.ModifyArgs -> {
                    writeText(output, "modify-args")
                    writeInvokeAnchor(output, operation.anchor)
                }
                is PatchOperation.ModifyInvokeResult -> {
                    writeText(output, "modify-invoke-result")
                    writeInvokeAnchor(output, operation.anchor)
                    writeDecides(output, operation.decides)
                    writeContext(output, operation.context)
                }
                is PatchOperation.ModifyFieldValue -> {
                    writeText(output, "modify-field-value")
                    writeFieldAnchor(output, operation.anchor)
                    writeDecides(output, operation.decides)
                    writeContext(output, operation.context)
                }
                is PatchOperation.ModifyNewResult -> {
                    writeText(output, "modify-new-result")
                    writeText(output, operation.anchor.ownerBinaryName)
                    writeText(output, operation.anchor.constructorType.descriptorString())
                    output.writeInt(operation.anchor.expectedCardinality)
                    writeWindow(output, operation.anchor.window)
                    writeOrdinal(output, operation.anchor.ordinal)
                    writeDecides(output, operation.decides)
                    writeContext(output, operation.context)
                }
                is PatchOperation.ModifyConstantValue -> {
                    writeText(output, "modify-constant-value")
                    writeConstantAnchor(output, operation.anchor)
                }
                is PatchOperation.ModifyIntrinsicValue -> {
                    writeText(output, "modify-intrinsic-value")
                    writeIntrinsicAnchor(output, operation.anchor)
                    writeDecides(output, operation.decides)
                    writeContext(output, operation.context)
                }
                is PatchOperation.ModifyReceiver -> {
                    writeText(output, "modify-receiver")
                    writeInvokeAnchor(output, operation.anchor)
                    writeDecides(output, operation.decides)
                    writeContext(output, operation.context)
                }
                is PatchOperation.ModifyVariable -> {
                    writeText(output, "modify-variable")
                    writeText(output, operation.anchor.key())
                    writeText(output, operation.local.key())
                    writeDecides(output, operation.decides)
                    writeContext(output, operation.context)
                }
                is PatchOperation.Overwrite -> {
                    writeText(output, "overwrite")
                    writeContext(output, operation.context)
                }
                is PatchOperation.ModifyReturn -> {
                    writeText(output, "modify-return")
                    if (operation.tail) writeText(output, "tail")
                    writeDecides(output, operation.decides)
                    writeContext(output, operation.context)
                }
            }
        }

        private fun writeDecides(output: DataOutputStream, decides: Boolean) {
            if (decides) writeText(output, "decides")
        }

        private fun writeContext(output: DataOutputStream, context: ContextCapture) {
            if (context != ContextCapture.NONE) {
                writeText(output, "context")
                writeText(output, context.name)
            }
        }

        @Throws(IOException::class)
        private fun writeConstantAnchor(output: DataOutputStream, anchor: ConstantAnchor) {
            writeText(output, anchor.constantKind.name)
            writeText(output, anchor.value)
            writeText(output, anchor.handleKind.name)
            writeText(output, anchor.ownerBinaryName)
            writeText(output, anchor.memberName)
            writeText(output, anchor.memberDescriptor)
            output.writeBoolean(anchor.isInterface)
            output.writeBoolean(anchor.expandZeroConditions)
            output.writeInt(anchor.expectedCardinality)
            // This ordinal is written raw, even when negative, unlike writeOrdinal, which tags it
            // and skips negative values.
            output.writeInt(anchor.ordinal)
            writeWindow(output, anchor.window)
        }

        @Throws(IOException::class)
        private fun writeIntrinsicAnchor(output: DataOutputStream, anchor: IntrinsicAnchor) {
            writeText(output, anchor.intrinsic.name)
            output.writeInt(anchor.opcode)
            writeText(output, anchor.typeDescriptor)
            output.writeInt(anchor.expectedCardinality)
            writeWindow(output, anchor.window)
            writeOrdinal(output, anchor.ordinal)
        }

        private fun writeInvokeAnchor(output: DataOutputStream, anchor: InvokeAnchor) {
            writeText(output, anchor.kind.name)
            writeText(output, anchor.ownerBinaryName)
            writeText(output, anchor.methodName)
            writeText(output, anchor.methodType.descriptorString())
            output.writeInt(anchor.expectedCardinality)
            writeWindow(output, anchor.window)
            writeOrdinal(output, anchor.ordinal)
            // The ldc constraint appears as a tagged pair only when one is present.
            anchor.ldcConstraint?.let {
                writeText(output, "ldc")
                writeText(output, it)
            }
        }

        @Throws(IOException::class)
        private fun writeShiftBy(output: DataOutputStream, by: Int) {
            if (by != 0) {
                writeText(output, "by")
                output.writeInt(by)
            }
        }

        @Throws(IOException::class)
        private fun writeOrdinal(output: DataOutputStream, ordinal: Int) {
            // A negative ordinal writes nothing; ordinal 3 writes "ordinal" and then the int 3.
            if (ordinal >= 0) {
                writeText(output, "ordinal")
                output.writeInt(ordinal)
            }
        }

        private fun writeFieldAnchor(output: DataOutputStream, anchor: FieldAnchor) {
            writeText(output, anchor.access.name)
            writeText(output, anchor.fieldKind.name)
            writeText(output, anchor.ownerBinaryName)
            writeText(output, anchor.fieldName)
            writeText(output, anchor.fieldType.descriptorString())
            output.writeInt(anchor.expectedCardinality)
            writeWindow(output, anchor.window)
            writeOrdinal(output, anchor.ordinal)
        }

        /**
         * A null window writes nothing. Otherwise a "window" tag is followed by the from boundary
         * and then the to boundary.
         */
        private fun writeWindow(output: DataOutputStream, window: AnchorWindow?) {
            if (window == null) return
            writeText(output, "window")
            writeWindowBoundary(output, window.from)
            writeWindowBoundary(output, window.to)
        }

        /**
         * Each boundary begins with its own tag, so an invoke boundary and a field boundary with
         * similar names still encode differently.
         */
        private fun writeWindowBoundary(output: DataOutputStream, boundary: WindowBoundary) {
            when (boundary) {
                is WindowBoundary.Invoke -> {
                    writeText(output, "invoke")
                    writeText(output, boundary.kind.name)
                    writeText(output, boundary.ownerBinaryName)
                    writeText(output, boundary.methodName)
                    writeText(output, boundary.methodType.descriptorString())
                }
                is WindowBoundary.Field -> {
                    writeText(output, "field")
                    writeText(output, boundary.access.name)
                    writeText(output, boundary.fieldKind.name)
                    writeText(output, boundary.ownerBinaryName)
                    writeText(output, boundary.fieldName)
                    writeText(output, boundary.fieldType.descriptorString())
                }
                is WindowBoundary.New -> {
                    writeText(output, "new")
                    writeText(output, boundary.ownerBinaryName)
                    writeText(output, boundary.constructorType.descriptorString())
                }
            }
        }

        /**
         * A null carrier is written as the single string "-". The exactlyOnce flag is always
         * written as one boolean byte.
         */
        private fun writeProceed(output: DataOutputStream, proceed: ProceedCarrier?, exactlyOnce: Boolean) {
            if (proceed == null) {
                writeText(output, "-")
            } else {
                writeText(output, proceed.descriptor.descriptorString())
                writeText(output, proceed.interfaceBinaryName)
                writeText(output, proceed.methodName)
            }
            output.writeBoolean(exactlyOnce)
        }
    }
}
