/*
 * Turns semantic patch operations into rewritten class bytes for a parsed class, sending each
 * operation kind to its own lowering routine and rejecting kinds that only lower through
 * composition paths. loweringSchedule sets the order in which operations are lowered. It chains
 * operations that share a conflict key, adds edges between entry decisions and return
 * instrumentation on the same method, then runs a topological sort that breaks ties by index.
 * initializedThisBoundaries finds constructor-chaining calls whose owner can be swapped and still
 * pass verification. The remaining helpers resolve the target method, derive operand types, build
 * a class-shape signature, verify bytes and build PatchTransformException failures.
 */
package dev.marrow.weave.engine

import dev.marrow.weave.PatchDiagnostic
import dev.marrow.weave.PatchOperation
import java.lang.classfile.Attributes
import java.lang.classfile.ClassModel
import java.lang.classfile.CodeBuilder
import java.lang.classfile.CodeElement
import java.lang.classfile.CodeTransform
import java.lang.classfile.Instruction
import java.lang.classfile.MethodModel
import java.lang.classfile.Opcode
import java.lang.classfile.instruction.InvokeInstruction
import java.lang.constant.ClassDesc
import java.lang.reflect.Modifier
import java.util.PriorityQueue

internal fun applyOperation(
    model: ClassModel,
    operation: PatchOperation,
    initializedThisBoundaryOrdinals: List<Int>,
    anchorSelection: Set<Int>? = null
): ByteArray {
    // The target is resolved before the kind is dispatched, so even rejected kinds first raise a
    // cardinality mismatch if the method cannot be found.
    val target = resolveMethod(model, operation)
    return when (operation) {
        is PatchOperation.Inject -> lowerInject(model, target, operation, initializedThisBoundaryOrdinals) {
            anchorSelectionOrResolve(anchorSelection, target, operation)
        }
        is PatchOperation.ModifyArgument -> lowerModifyArgument(
            model,
            target,
            operation,
            anchorSelectionOrResolve(anchorSelection, target, operation)
        )
        is PatchOperation.ModifyArgs -> throw failure(
            PatchTransformException.Code.UNSUPPORTED_OPERATION,
            operation.operationId,
            """modify-args lowers only through the physical invoke composition"""
        )
        is PatchOperation.ModifyInvokeResult -> lowerModifyExpression(
            model,
            target,
            operation,
            operation.anchor.methodType.returnType(),
            anchorSelectionOrResolve(anchorSelection, target, operation)
        )
        is PatchOperation.ModifyFieldValue -> lowerModifyExpression(
            model,
            target,
            operation,
            operation.anchor.fieldType,
            anchorSelectionOrResolve(anchorSelection, target, operation)
        )
        is PatchOperation.ModifyNewResult -> lowerModifyNewExpression(
            model,
            target,
            operation,
            anchorSelectionOrResolve(anchorSelection, target, operation)
        )
        is PatchOperation.ModifyReceiver -> lowerModifyReceiver(
            model,
            target,
            operation,
            anchorSelectionOrResolve(anchorSelection, target, operation)
        )
        is PatchOperation.ModifyVariable -> lowerModifyVariable(model, target, operation) {
            anchorSelectionOrResolve(anchorSelection, target, operation)
        }
        is PatchOperation.ModifyIntrinsicValue -> {
            // A reference-array load is rejected before lowering because its value type cannot be
            // derived from the anchor.
            if (
                operation.anchor.intrinsic == PatchOperation.IntrinsicKind.ARRAY_GET &&
                operation.anchor.opcode == Opcode.AALOAD.bytecode()
            ) {
                throw failure(
                    PatchTransformException.Code.UNSUPPORTED_OPERATION,
                    operation.operationId,
                    """a reference-array AALOAD erases its component type; the modify site cannot be typed"""
                )
            }
            // requireNotNull throws IllegalArgumentException if the anchor yields no value type.
            lowerModifyExpression(
                model,
                target,
                operation,
                requireNotNull(operation.anchor.valueType()),
                anchorSelectionOrResolve(anchorSelection, target, operation)
            )
        }
        is PatchOperation.ModifyReturn -> lowerModifyReturn(model, target, operation)
        is PatchOperation.Overwrite -> lowerOverwrite(model, target, operation)
        is PatchOperation.InvokeRewrite -> lowerInvokeRewrite(
            model,
            target,
            operation,
            anchorSelectionOrResolve(anchorSelection, target, operation)
        )
        is PatchOperation.FieldRewrite -> lowerFieldRewrite(
            model,
            target,
            operation,
            anchorSelectionOrResolve(anchorSelection, target, operation)
        )
        is PatchOperation.NewRewrite -> throw failure(
            PatchTransformException.Code.UNSUPPORTED_OPERATION,
            operation.operationId,
            """constructor rewrites lower only through the physical cluster composition"""
        )
        is PatchOperation.ConstantRewrite, is PatchOperation.ModifyConstantValue -> throw failure(
            PatchTransformException.Code.UNSUPPORTED_OPERATION,
            operation.operationId,
            """constant operations lower only through the physical constant composition"""
        )
    }
}

/** Deterministic lowering order. Operations sharing a conflict key are linked by mechanical
 *  feasibility; the original index only breaks topological ties. */
internal fun loweringSchedule(semantic: List<PatchOperation>): List<PatchOperation> {
    // With zero or one operation there is nothing to order, so an unmodifiable copy is returned
    // without building the graph.
    if (semantic.size < 2) return List.copyOf(semantic)
    // LinkedHashSet makes a repeated edge a no-op and keeps successor iteration in insertion
    // order.
    val outgoing = Array(semantic.size) { LinkedHashSet<Int>() }
    val indegree = IntArray(semantic.size)
    fun edge(
        before: Int,
        after: Int
    ) {
        // Self-edges are dropped, and indegree rises only when the edge is new, so indegree always
        // equals the number of distinct predecessors.
        if (before != after && outgoing[before].add(after)) indegree[after]++
    }
    // groupBy keeps keys in order of first appearance and indices ascending within each group.
    val byBoundary = semantic.indices.groupBy { semantic[it].conflictKey }
    for (indices in byBoundary.values) {
        val operations = indices.map(semantic::get)
        val mechanical = when {
            // Entry prepends are chained in reverse declaration order, for example indices [0, 2,
            // 5] become 5, 2, 0.
            operations.all(::isEntryPrepend) -> indices.asReversed()
            operations.all(::isInitializedThisPrepend) -> indices.asReversed()
            // Invocation groups lower PRE first, then ASSIGN and POST reversed, then CALL.
            operations.all { it.invocationPhase != null } -> invocationLoweringIndices(indices, semantic)
            else -> indices
        }
        // Consecutive pairs become edges: [5, 2, 0] yields 5→2 and 2→0.
        mechanical.zipWithNext().forEach { (before, after) -> edge(before, after) }
    }
    // Each return-flow edge runs from the lower index to the higher one, whichever side is the
    // deciding operation.
    for (left in semantic.indices) for (right in left + 1 until semantic.size)
        if (returnFlowInteraction(semantic[left], semantic[right])) edge(left, right)
    // PriorityQueue<Int> is a min-heap, so among ready operations the smallest original index is
    // always lowered first. This makes the schedule deterministic.
    val ready = PriorityQueue<Int>()
    semantic.indices.forEach { if (indegree[it] == 0) ready.add(it) }
    val result = ArrayList<PatchOperation>(semantic.size)
    while (ready.isNotEmpty()) {
        val index = ready.remove()
        result.add(semantic[index])
        outgoing[index].forEach { successor ->
            indegree[successor]--
            if (indegree[successor] == 0) ready.add(successor)
        }
    }
    // A cycle can form when a reversed group chain opposes a return-flow edge, for example 5→2
    // from a group and 2→5 from return flow. Nodes on the cycle never reach indegree zero.
    if (result.size != semantic.size) {
        // The first operation still holding predecessors is reported; it may sit downstream of the
        // cycle rather than on it.
        val blocked = semantic.indices.first { indegree[it] > 0 }
        throw failure(
            PatchTransformException.Code.UNSUPPORTED_OPERATION,
            semantic[blocked].operationId,
            "Patch operation ordering is mechanically infeasible for target ${semantic[blocked].target.methodName}${semantic[blocked].target.methodType.descriptorString()}"
        )
    }
    return List.copyOf(result)
}

/**
 * Prepends at method entry are Inject or ModifyVariable anchored at MethodEntry.
 */
private fun isEntryPrepend(operation: PatchOperation): Boolean =
    operation is PatchOperation.Inject && operation.anchor is PatchOperation.InjectAnchor.MethodEntry ||
        operation is PatchOperation.ModifyVariable &&
        operation.anchor is PatchOperation.InjectAnchor.MethodEntry

private fun isInitializedThisPrepend(operation: PatchOperation): Boolean =
    operation is PatchOperation.Inject &&
        operation.anchor is PatchOperation.InjectAnchor.InitializedThis

/**
 * ModifyReturn always counts here; Inject counts only at NormalReturn.
 */
internal fun instrumentsEveryReturn(operation: PatchOperation): Boolean =
    operation is PatchOperation.ModifyReturn ||
        operation is PatchOperation.Inject &&
        operation.anchor is PatchOperation.InjectAnchor.NormalReturn

internal fun returnFlowInteraction(
    left: PatchOperation,
    right: PatchOperation
): Boolean {
    // Operations on different target methods never interact.
    if (left.target.key() != right.target.key()) return false
    return isEntryDecide(left) && instrumentsEveryReturn(right) ||
        isEntryDecide(right) && instrumentsEveryReturn(left)
}

/**
 * A deciding operation counts as an entry decision when it is an entry Inject or any deciding
 * modify operation, except ModifyVariable anchored at a normal or tail return. ModifyReturn is
 * never included.
 */
private fun isEntryDecide(operation: PatchOperation): Boolean =
    operation is PatchOperation.Inject &&
        operation.decides &&
        operation.anchor is PatchOperation.InjectAnchor.MethodEntry ||
        operation is PatchOperation.ModifyInvokeResult &&
        operation.decides ||
        operation is PatchOperation.ModifyFieldValue &&
        operation.decides ||
        operation is PatchOperation.ModifyNewResult &&
        operation.decides ||
        operation is PatchOperation.ModifyIntrinsicValue &&
        operation.decides ||
        operation is PatchOperation.ModifyArgument &&
        operation.decides ||
        operation is PatchOperation.ModifyReceiver &&
        operation.decides ||
        operation is PatchOperation.ModifyVariable &&
        operation.decides &&
        operation.anchor !is PatchOperation.InjectAnchor.NormalReturn &&
        operation.anchor !is PatchOperation.InjectAnchor.TailReturn

/**
 * Example with PRE at 1, ASSIGN at 3 and 6, POST at 4 and 9, CALL at 7: the result is [1, 6, 3, 9,
 * 4, 7].
 */
private fun invocationLoweringIndices(
    indices: List<Int>,
    semantic: List<PatchOperation>
): List<Int> {
    val result = ArrayList<Int>(indices.size)
    indices.filterTo(result) { semantic[it].invocationPhase == PatchOperation.InvocationPhase.PRE }
    indices.filter { semantic[it].invocationPhase == PatchOperation.InvocationPhase.ASSIGN }
        .asReversed()
        .forEach(result::add)
    indices.filter { semantic[it].invocationPhase == PatchOperation.InvocationPhase.POST }
        .asReversed()
        .forEach(result::add)
    indices.filterTo(result) { semantic[it].invocationPhase == PatchOperation.InvocationPhase.CALL }
    // Fails with IllegalStateException if any operation's phase is none of the four handled ones.
    check(result.size == indices.size) { "Invocation lowering group lost an operation" }
    return result
}

/** Reachable constructor-chaining calls of `<init>` that still verify when swapped to the other
 *  owner, tried one at a time in trial compositions. */
internal fun initializedThisBoundaries(
    model: ClassModel,
    target: MethodModel,
    operation: PatchOperation.Inject,
    trialBudget: InitializedThisVerifierTrialBudget
): List<Int> {
    // Only constructors have chaining boundaries.
    if (!target.methodName().equalsString("<init>")) return emptyList()
    // A class without a superclass yields no boundaries.
    val superclass = model.superclass().takeIf { !it.isEmpty } ?: return emptyList()
    val thisClass = model.thisClass().asSymbol()
    val superClass = superclass.orElseThrow().asSymbol()
    val thisOwner = model.thisClass().asInternalName()
    val superOwner = superclass.orElseThrow().asInternalName()
    val reachability = target.code().orElseThrow()
    // Instruction ordinals reachable in the target's code.
    val reachable = reachableOrdinals(
        reachability,
        reachability.elementList(),
        operation.operationId
    )
    val candidates = buildList {
        var ordinal = 0
        // Ordinals count only Instruction elements, skipping labels and other pseudo-elements. The
        // trial transform below must count the same way for a candidate ordinal to hit the same
        // call.
        target.code().orElseThrow().elementList().forEach { element ->
            if (element is Instruction) {
                if (ordinal in reachable &&
                    element is InvokeInstruction &&
                    isInitializedThisBoundary(element, thisOwner, superOwner)
                ) add(ordinal)
                ordinal += 1
            }
        }
    }
    // The budget is charged once for all candidates before any trial runs.
    trialBudget.consume(candidates.size, operation)
    // Each candidate gets a fresh transform and a full transform, parse and verify cycle, so
    // candidates are tested independently.
    return List.copyOf(candidates.filter { candidateOrdinal ->
        val transform = object : CodeTransform {
            private var ordinal = 0
            private var rewritten = false
            override fun accept(builder: CodeBuilder, element: CodeElement) {
                // The rewritten flag limits each trial to a single swap.
                if (!rewritten && element is InvokeInstruction && ordinal == candidateOrdinal) {
                    // A call on this class is redirected to the superclass, and any other owner
                    // (here the superclass) is redirected to this class.
                    val owner = if (element.owner().matches(thisClass)) superClass else thisClass
                    // The replacement keeps the original descriptor, and the original instruction
                    // is not emitted.
                    builder.invokespecial(owner, "<init>", element.typeSymbol())
                    rewritten = true
                } else builder.with(element)
                // The ordinal advances after emission, so it always names the element just
                // handled.
                if (element is Instruction) ordinal += 1
            }

            override fun atEnd(builder: CodeBuilder) {
                // If the candidate ordinal was never reached, the trial fails instead of verifying
                // unchanged code.
                check(rewritten) { "initialized-this trial boundary disappeared" }
            }
        }
        // A candidate is kept only when verification reports no errors.
        CLASS_FILE.verify(CLASS_FILE.parse(transformMethod(model, target, transform))).isEmpty()
    })
}

internal fun resolveMethod(model: ClassModel, operation: PatchOperation): MethodModel {
    val target = operation.target
    val matches = model.methods().asSequence()
        .filter { it.methodName().equalsString(target.methodName) }
        .filter { it.methodType().isMethodType(target.methodType) }
        .toList()
    // The match count must equal the expected cardinality exactly; more or fewer matches fail
    // alike.
    if (matches.size != target.expectedCardinality) {
        throw failure(
            PatchTransformException.Code.METHOD_CARDINALITY_MISMATCH,
            operation.operationId,
            """Method target ${target.methodName}${target.methodType.descriptorString()} expected ${target.expectedCardinality} matches, found ${matches.size}"""
        )
    }
    // Even when the count matches, lowering needs exactly one match that has code. An expected
    // cardinality of zero, or an abstract or native match, still fails here.
    return matches.singleOrNull()?.takeIf { !it.code().isEmpty } ?: throw failure(
        PatchTransformException.Code.METHOD_CARDINALITY_MISMATCH,
        operation.operationId,
        "Patch lowering requires one concrete resolved method"
    )
}

internal fun fieldOperandTypes(anchor: PatchOperation.FieldAnchor): List<ClassDesc> = buildList {
    // Receiver first for instance fields. Instance PUT gives [owner, fieldType], static GET gives
    // [].
    if (anchor.fieldKind == PatchOperation.FieldKind.INSTANCE) add(ClassDesc.of(anchor.ownerBinaryName))
    if (anchor.access == PatchOperation.FieldAccess.PUT) add(anchor.fieldType)
}
/**
 * A boundary is an invokespecial of <init> whose owner is this class or its direct superclass.
 */
private fun isInitializedThisBoundary(invoke: InvokeInstruction, thisOwner: String, superOwner: String): Boolean =
    invoke.opcode() == Opcode.INVOKESPECIAL &&
        invoke.name().equalsString("<init>") &&
        invoke.owner().asInternalName().let { it == thisOwner || it == superOwner }

internal fun validateTarget(operation: PatchOperation, actualOwner: String) {
    val target = operation.target
    // The comparison is an exact string match against the binary name supplied by the caller.
    if (target.ownerBinaryName != actualOwner) {
        throw failure(
            PatchTransformException.Code.TARGET_OWNER_MISMATCH,
            operation.operationId,
            "Patch target owner ${target.ownerBinaryName} disagrees with $actualOwner"
        )
    }
}

internal fun requireInstanceTarget(target: MethodModel, operation: PatchOperation) {
    // Tests the ACC_STATIC bit of the method's access flags.
    if ((target.flags().flagsMask() and Modifier.STATIC) != 0) throw failure(
        PatchTransformException.Code.UNSUPPORTED_OPERATION,
        operation.operationId,
        "receiver capture requires an instance target method"
    )
}

internal fun invocationOperandTypes(anchor: PatchOperation.InvokeAnchor): List<ClassDesc> =
    buildList {
        // Non-static invocations put the receiver before the declared parameters.
        if (anchor.kind != PatchOperation.InvocationKind.STATIC) add(ClassDesc.of(anchor.ownerBinaryName))
        addAll(anchor.methodType.parameterList())
    }

/**
 * Builds a fixed-layout text of the class shape: name, version, flags, hierarchy, members, nest
 * data, permitted subclasses and record components. Every list item is followed by a comma, the
 * last included. A missing superclass or nest host prints "-", while a missing list attribute
 * leaves its section empty, just as an empty one does.
 */
internal fun schemaSignature(model: ClassModel): String = StringBuilder().apply {
    append("class=").append(binaryOwner(model)).append(";version=")
    append(model.majorVersion()).append('.').append(model.minorVersion()).append(";flags=")
    append(model.flags().flagsMask()).append(";super=")
    append(model.superclass().map { it.asInternalName() }.orElse("-")).append(";interfaces=")
    model.interfaces().forEach { append(it.asInternalName()).append(',') }
    append(";fields=")
    model.fields().forEach { field ->
        append(field.fieldName().stringValue()).append(':')
        append(field.fieldType().stringValue()).append(':')
        append(field.flags().flagsMask()).append(',')
    }
    append(";methods=")
    model.methods().forEach { method ->
        append(method.methodName().stringValue()).append(method.methodType().stringValue()).append(':')
        append(method.flags().flagsMask()).append(',')
    }
    append(";nestHost=")
    append(model.findAttribute(Attributes.nestHost()).map { it.nestHost().asInternalName() }.orElse("-"))
    append(";nestMembers=")
    model.findAttribute(Attributes.nestMembers()).ifPresent { attribute ->
        attribute.nestMembers().forEach { append(it.asInternalName()).append(',') }
    }
    append(";permittedSubclasses=")
    model.findAttribute(Attributes.permittedSubclasses()).ifPresent { attribute ->
        attribute.permittedSubclasses().forEach { append(it.asInternalName()).append(',') }
    }
    append(";recordComponents=")
    model.findAttribute(Attributes.record()).ifPresent { attribute ->
        attribute.components().forEach { component ->
            append(component.name().stringValue()).append(':')
            append(component.descriptor().stringValue()).append(',')
        }
    }
}.toString()

/**
 * Converts the internal name's slashes to dots, for example a/b/C becomes a.b.C.
 */
internal fun binaryOwner(model: ClassModel): String = model.thisClass().asInternalName().replace('/', '.')

internal fun parseVerified(
    classBytes: ByteArray,
    operationId: PatchOperation.OperationId?,
    stage: String
): ClassModel {
    // A parse failure is wrapped with the stage name so the error shows which step produced bad
    // bytes.
    val model = try {
        CLASS_FILE.parse(classBytes)
    } catch (failure: IllegalArgumentException) {
        throw PatchTransformException(
            PatchTransformException.Code.CLASSFILE_VERIFY_FAILED,
            operationId,
            "$stage is not a valid class file: ${failure.message}",
            failure
        )
    }
    // Bytes that parse but fail verification are also rejected, with every reported error listed
    // in the message.
    val errors = CLASS_FILE.verify(model)
    if (errors.isNotEmpty()) {
        throw PatchTransformException(
            PatchTransformException.Code.CLASSFILE_VERIFY_FAILED,
            operationId,
            "$stage failed ClassFile.verify: $errors"
        )
    }
    return model
}

internal fun anchorFailure(
    operation: PatchOperation,
    anchor: String,
    expected: Int,
    observed: Long
): PatchTransformException {
    // The message reads "expected at least", so callers pass the minimum count of matches
    // required.
    return failure(
        PatchTransformException.Code.ANCHOR_CARDINALITY_MISMATCH,
        operation.operationId,
        "$anchor expected at least $expected match, found $observed"
    )
}

internal fun failure(
    code: PatchTransformException.Code,
    operationId: PatchOperation.OperationId?,
    message: String
): PatchTransformException = PatchTransformException(code, operationId, message)

internal fun failure(diagnostic: PatchDiagnostic): PatchTransformException =
    PatchTransformException(diagnostic)

/**
 * An explicit selection always wins. Otherwise the anchor is resolved, and a null result throws
 * IllegalStateException.
 */
private fun anchorSelectionOrResolve(
    anchorSelection: Set<Int>?,
    target: MethodModel,
    operation: PatchOperation
): Set<Int> = anchorSelection ?: checkNotNull(resolveAnchorSelection(target, operation))
