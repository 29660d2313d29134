/*
 * Rewrites one method's bytecode so that chosen field accesses, invocations, constants and
 * constructor clusters become invokedynamic sites, each carrying a method handle for the operation
 * it replaces. Each lowering runs its validation first, then builds a stateful CodeTransform that
 * counts instructions in stream order to find the chosen ordinals, and passes it to
 * transformMethod to get the class bytes. For REPLACE on instance members, the receiver is stored
 * to locals, checked for null with an explicit throw, and reloaded before the site is emitted. The
 * physical path first re-resolves every operation against the current bytes and pairs the results
 * with baseline plans by order. It then emits the sites and drops the new and dup of each
 * constructor cluster.
 */
package dev.marrow.weave.engine

import dev.marrow.weave.PatchOperation

import java.lang.classfile.ClassModel
import java.lang.classfile.CodeBuilder
import java.lang.classfile.CodeElement
import java.lang.classfile.CodeTransform
import java.lang.classfile.Instruction
import java.lang.classfile.Label
import java.lang.classfile.MethodModel
import java.lang.classfile.Opcode
import java.lang.classfile.instruction.BranchInstruction
import java.lang.classfile.instruction.ConstantInstruction
import java.lang.classfile.instruction.FieldInstruction
import java.lang.classfile.instruction.InvokeInstruction
import java.lang.classfile.instruction.LabelTarget
import java.lang.constant.ClassDesc
import java.lang.constant.ConstantDesc
import java.lang.constant.DirectMethodHandleDesc
import java.lang.constant.MethodHandleDesc
import java.lang.constant.MethodTypeDesc
import java.lang.reflect.AccessFlag
import java.lang.reflect.Modifier
import java.util.ArrayDeque
import java.util.HashSet
import java.util.IdentityHashMap
import java.util.LinkedHashMap

/**
 * Lowers a field rewrite by replacing each selected field instruction with a
 * MethodHandle-backed invokedynamic site.
 */
internal fun lowerFieldRewrite(
    model: ClassModel,
    target: MethodModel,
    operation: PatchOperation.FieldRewrite,
    selected: Set<Int>,
): ByteArray {
    // oldTypes lists the operand types the field instruction pops; its first entry is the receiver
    // type for instance fields.
    val anchor = operation.anchor
    val oldTypes = fieldOperandTypes(anchor)
    val siteType = anchor.siteType()
    // Validation runs before the transform is built, so a rejected operation throws before any
    // bytes are produced.
    validateRewriteBeforeEmission(model, target, operation, siteType)

    // The initializer runs for each pass over the code, so both counters start at zero for every
    // method body transformed.
    val transform = CodeTransform.ofStateful {
        var instructionOrdinal = 0
        var logicalSites = 0
        object : CodeTransform {
            override fun accept(builder: CodeBuilder, element: CodeElement) {
                // Only real instructions advance the counter; labels, line numbers and other
                // pseudo-elements get -1 and so never match a selected ordinal.
                val ordinal = if (element is Instruction) instructionOrdinal++ else -1
                when {
                    element is FieldInstruction && ordinal in selected -> {
                        // Static fields have no receiver, so only REPLACE on an instance field
                        // gets the explicit null check on its receiver.
                        if (
                            operation.mode == PatchOperation.RewriteMode.REPLACE &&
                            anchor.fieldKind == PatchOperation.FieldKind.INSTANCE
                        ) {
                            // Example: an instance putfield of an int has oldTypes [owner, int];
                            // both are stored, the owner is loaded and tested, and a null value
                            // reaches athrow of null, which raises NullPointerException. Otherwise
                            // both operands are reloaded in their original order.
                            val locals = spillOperands(builder, oldTypes)
                            val ok = builder.newLabel()
                            builder.load(oldTypes.first(), locals.first())
                            builder.ifnonnull(ok)
                                .aconst_null()
                                .athrow()
                                .labelBinding(ok)
                            builder.reloadOperands(oldTypes, locals)
                        }
                        // logicalSites gives each rewritten site a zero-based index in encounter
                        // order, so the third selected field instruction gets index 2.
                        builder.invokedynamic(originalSite(
                            operation,
                            siteType,
                            logicalSites++,
                            originalFieldHandle(anchor),
                        ))
                    }
                    else -> builder.with(element)
                }
            }
        }
    }
    return transformMethod(model, target, transform)
}

/**
 * Rejects constructor rewrites whose `new` / `<init>` cluster would cross an
 * exception-handler boundary.
 */
internal fun requireStableAllocationRegion(
    target: MethodModel,
    operation: PatchOperation.NewRewrite,
    clusters: List<NewCluster>,
) {
    // Each label is mapped to the ordinal of the next instruction. A label after the last
    // instruction maps to the total count, which ordinal holds once the loop ends.
    val code = target.code().orElseThrow()
    val labels = IdentityHashMap<Label, Int>()
    var ordinal = 0
    code.forEach { element ->
        if (element is LabelTarget) labels[element.label()] = ordinal
        else if (element is Instruction) ordinal++
    }
    // JVM handler ranges are half-open, start included and end excluded, which matches the until
    // ranges below.
    for (handler in code.exceptionHandlers()) {
        val start = labelIndex(labels, handler.tryStart(), ordinal, operation.operationId)
        val end = labelIndex(labels, handler.tryEnd(), ordinal, operation.operationId)
        for (cluster in clusters) {
            val inNew = cluster.newOrdinal in start until end
            val inInit = cluster.initOrdinal in start until end
            // A cluster passes only if its new and its <init> are both inside or both outside each
            // handler. Example: with a handler covering 3 until 7, new at 2 and <init> at 6 gives
            // false and true, so it throws.
            if (inNew != inInit) {
                throw failure(
                    PatchTransformException.Code.UNSUPPORTED_OPERATION,
                    operation.operationId,
                    "Constructor rewrite of ${operation.anchor.key()} would move the allocation across a " +
                        "protected-region boundary: new and <init> have different exception-handler membership",
                )
            }
        }
    }
}

/**
 * Follows the same pattern as lowerFieldRewrite, for invoke instructions. The site type is built
 * with the target owner, and its parameter list is the operand list the call pops, with any
 * receiver first.
 */
internal fun lowerInvokeRewrite(
    model: ClassModel,
    target: MethodModel,
    operation: PatchOperation.InvokeRewrite,
    selected: Set<Int>,
): ByteArray {
    val siteType = operation.anchor.siteType(operation.target.ownerBinaryName)
    val oldArguments = siteType.parameterList()
    validateRewriteBeforeEmission(model, target, operation, siteType)

    val transform = CodeTransform.ofStateful {
        var instructionOrdinal = 0
        var logicalSites = 0
        object : CodeTransform {
            override fun accept(builder: CodeBuilder, element: CodeElement) {
                val ordinal = if (element is Instruction) instructionOrdinal++ else -1
                when {
                    element is InvokeInstruction && ordinal in selected -> {
                        // The handle is built from the actual instruction so that its interface
                        // flag picks the static or special handle kind.
                        val originalHandle = originalHandle(element, operation.anchor)
                        // Static calls have no receiver to check, so only non-static REPLACE calls
                        // get the null check.
                        if (
                            operation.mode == PatchOperation.RewriteMode.REPLACE &&
                            operation.anchor.kind != PatchOperation.InvocationKind.STATIC
                        ) {
                            val locals = spillOperands(builder, oldArguments)
                            val ok = builder.newLabel()
                            builder.load(oldArguments.first(), locals.first())
                            builder.ifnonnull(ok)
                                .aconst_null()
                                .athrow()
                                .labelBinding(ok)
                            builder.reloadOperands(oldArguments, locals)
                        }
                        builder.invokedynamic(originalSite(operation, siteType, logicalSites++, originalHandle))
                    }
                    else -> builder.with(element)
                }
            }
        }
    }
    return transformMethod(model, target, transform)
}

/**
 * Turns the anchor's stored text into a ConstantDesc. The branches share no Kotlin supertype
 * narrower than Any, so the trailing cast relies on the boxed Integer, Long, Float, Double and
 * String, and the desc types, all implementing ConstantDesc.
 */
internal fun constantAnchorDesc(anchor: PatchOperation.ConstantAnchor): ConstantDesc = when (anchor.constantKind) {
    PatchOperation.ConstantKind.INT -> anchor.value.toInt()
    PatchOperation.ConstantKind.LONG -> anchor.value.toLong()
    // The hex bits are parsed as a Long and then narrowed, so patterns above Int.MAX_VALUE still
    // parse. Example: 0x3f800000 gives 1.0f.
    PatchOperation.ConstantKind.FLOAT_BITS ->
        Float.fromBits(anchor.value.removePrefix("0x").toLong(16).toInt())
    // parseUnsignedLong accepts patterns with the sign bit set, so 0x8000000000000000 parses and
    // gives -0.0.
    PatchOperation.ConstantKind.DOUBLE_BITS ->
        java.lang.Double.longBitsToDouble(java.lang.Long.parseUnsignedLong(anchor.value.removePrefix("0x"), 16))
    PatchOperation.ConstantKind.STRING -> anchor.value
    PatchOperation.ConstantKind.CLASS -> ClassDesc.ofDescriptor(anchor.value)
    PatchOperation.ConstantKind.METHOD_TYPE -> MethodTypeDesc.ofDescriptor(anchor.value)
    PatchOperation.ConstantKind.METHOD_HANDLE -> constantHandleDesc(anchor)
} as ConstantDesc

/**
 * The interface flag splits INVOKE_STATIC and INVOKE_SPECIAL into interface and class kinds. NONE
 * has no handle to describe, so it fails.
 */
internal fun constantHandleKind(anchor: PatchOperation.ConstantAnchor): DirectMethodHandleDesc.Kind =
    when (anchor.handleKind) {
        PatchOperation.MethodHandleKind.GET_FIELD -> DirectMethodHandleDesc.Kind.GETTER
        PatchOperation.MethodHandleKind.GET_STATIC -> DirectMethodHandleDesc.Kind.STATIC_GETTER
        PatchOperation.MethodHandleKind.PUT_FIELD -> DirectMethodHandleDesc.Kind.SETTER
        PatchOperation.MethodHandleKind.PUT_STATIC -> DirectMethodHandleDesc.Kind.STATIC_SETTER
        PatchOperation.MethodHandleKind.INVOKE_VIRTUAL -> DirectMethodHandleDesc.Kind.VIRTUAL
        PatchOperation.MethodHandleKind.INVOKE_STATIC ->
            if (anchor.isInterface) DirectMethodHandleDesc.Kind.INTERFACE_STATIC
            else DirectMethodHandleDesc.Kind.STATIC
        PatchOperation.MethodHandleKind.INVOKE_SPECIAL ->
            if (anchor.isInterface) DirectMethodHandleDesc.Kind.INTERFACE_SPECIAL
            else DirectMethodHandleDesc.Kind.SPECIAL
        PatchOperation.MethodHandleKind.NEW_INVOKE_SPECIAL -> DirectMethodHandleDesc.Kind.CONSTRUCTOR
        PatchOperation.MethodHandleKind.INVOKE_INTERFACE -> DirectMethodHandleDesc.Kind.INTERFACE_VIRTUAL
        PatchOperation.MethodHandleKind.NONE -> error("METHOD_HANDLE constant anchor carries no handle kind")
    }

/**
 * ClassDesc.of takes a dotted binary name. The member descriptor is read as a field descriptor for
 * getter and setter kinds and as a method descriptor for the others.
 */
internal fun constantHandleDesc(anchor: PatchOperation.ConstantAnchor): DirectMethodHandleDesc =
    MethodHandleDesc.of(
        constantHandleKind(anchor),
        ClassDesc.of(anchor.ownerBinaryName),
        anchor.memberName,
        anchor.memberDescriptor,
    )

/**
 * Maps an implicit-zero branch to the two-operand `if_icmp` form that compares
 * against the bridged constant.
 */
private fun zeroConditionCompare(opcode: Opcode): Opcode = when (opcode) {
    // Example: ifeq pops v and branches when v is 0. After the bridged constant c is pushed,
    // if_icmpeq branches when v equals c, which matches the original when c is 0. ifnull,
    // ifnonnull and any other opcode reach the error.
    Opcode.IFEQ -> Opcode.IF_ICMPEQ
    Opcode.IFNE -> Opcode.IF_ICMPNE
    Opcode.IFLT -> Opcode.IF_ICMPLT
    Opcode.IFGE -> Opcode.IF_ICMPGE
    Opcode.IFGT -> Opcode.IF_ICMPGT
    Opcode.IFLE -> Opcode.IF_ICMPLE
    else -> error("Opcode $opcode is not an implicit-zero condition")
}

/**
 * Runs the handler and arity checks for every rewrite, and the constructor and finality checks
 * only for field rewrites.
 */
internal fun validateRewriteBeforeEmission(
    model: ClassModel,
    target: MethodModel,
    operation: PatchOperation,
    siteType: MethodTypeDesc,
) {
    requireHandler(operation, siteType)
    requireRewriteArity(operation, siteType)
    if (operation is PatchOperation.FieldRewrite) {
        requireSupportedFieldRewrite(model, target, operation)
    }
}

/**
 * Materializes the resolved physical sites in one ordinal-ordered stream pass.
 *
 * For constructor clusters the `new` and `dup` instructions are removed and the
 * `<init>` call becomes the bridged site.
 */
internal fun materializePhysicalRewriteSites(
    model: ClassModel,
    target: MethodModel,
    plans: List<ResolvedPhysicalSitePlan>,
    operationsById: Map<PatchOperation.OperationId, PatchOperation>,
): ByteArray {
    // An empty plan list throws IllegalArgumentException before any work is done.
    require(plans.isNotEmpty()) { "Physical rewrite materialization requires at least one site" }
    // Maps each current instruction ordinal to the plan emitted there; the map keeps insertion
    // order.
    val currentAssignments = LinkedHashMap<Int, ResolvedPhysicalSitePlan>()
    val coveredOperations = plans.flatMap { it.logicalReceipts }
        .map { it.operationId }
        .distinct()
    for (operationId in coveredOperations) {
        val operation = operationsById.getValue(operationId)
        // Both lists are ordered, so zip pairs the k-th current ordinal with the k-th baseline
        // site. Example: baselines 4 and 9 with current ordinals 6 and 11 map 6 to plan 4 and 11
        // to plan 9.
        val expected = plans
            .filter { plan -> plan.logicalReceipts.any { it.operationId == operationId } }
            .sortedBy { it.sourceSite.baselineOrdinal }
        // A null selection throws IllegalArgumentException from requireNotNull.
        val current = requireNotNull(resolveAnchorSelection(target, operation)).sorted()
        if (current.size != expected.size) {
            throw failure(
                PatchTransformException.Code.ANCHOR_CARDINALITY_MISMATCH,
                operationId,
                "Physical source mapping changed cardinality: ${expected.size} baseline sites, ${current.size} on the current bytes",
            )
        }
        for ((ordinal, plan) in current.zip(expected)) {
            // Several operations can share a physical site; they must all assign the same plan to
            // an ordinal, or the mismatch is reported.
            val previous = currentAssignments.putIfAbsent(ordinal, plan)
            if (previous != null && previous != plan) {
                throw failure(
                    PatchTransformException.Code.ANCHOR_CARDINALITY_MISMATCH,
                    operationId,
                    "Logical rewrites disagree on the current physical coordinate at ordinal $ordinal",
                )
            }
        }
    }
    // Holds the ordinals of the new and dup instructions that the pass below removes.
    val deletedClusterOrdinals = HashSet<Int>()
    currentAssignments.forEach { (ordinal, plan) ->
        if (plan.key.physicalFamily == PhysicalSiteFamily.NEW_CLUSTER) {
            val operation = operationsById.getValue(plan.logicalReceipts.first().operationId)
            check(operation is PatchOperation.NewRewrite) {
                "Physical NEW_CLUSTER site ${plan.key.bindingId} has a non-constructor representative"
            }
            // The assigned ordinal is where the bridged call goes, and the cluster resolved from
            // it must be unique, since single throws otherwise.
            val cluster = resolveNewClusters(target, operation.anchor, operation.operationId, setOf(ordinal)).single()
            // Each cluster is checked against the handler ranges on its own.
            requireStableAllocationRegion(target, operation, listOf(cluster))
            deletedClusterOrdinals.add(cluster.newOrdinal)
            deletedClusterOrdinals.add(cluster.dupOrdinal)
        }
    }

    val transform = CodeTransform.ofStateful {
        var instructionOrdinal = 0
        object : CodeTransform {
            override fun accept(builder: CodeBuilder, element: CodeElement) {
                val ordinal = if (element is Instruction) instructionOrdinal++ else -1
                // The new and dup are dropped, and the constructor handle emitted at <init>
                // returns the instance. The stack still ends with one reference, as new, dup and
                // invokespecial left it.
                if (ordinal in deletedClusterOrdinals) return
                val plan = currentAssignments[ordinal] ?: run {
                    builder.with(element)
                    return
                }
                val operation = operationsById.getValue(plan.logicalReceipts.first().operationId)
                // A constant site's representative must be a ConstantRewrite or a
                // ModifyConstantValue, and its literal becomes the handle-free constant site.
                if (plan.key.physicalFamily == PhysicalSiteFamily.CONSTANT) {
                    val anchor = when (operation) {
                        is PatchOperation.ConstantRewrite -> operation.anchor
                        is PatchOperation.ModifyConstantValue -> operation.anchor
                        else -> error("Physical CONSTANT site ${plan.key.bindingId} has a non-constant representative")
                    }
                    val site = physicalConstantOriginalSite(
                        plan.key.bindingId,
                        plan.bridgeType,
                        plan.key.sortedPhysicalSiteIndex,
                        constantAnchorDesc(anchor),
                    )
                    // An implicit-zero branch has no constant instruction: push the
                    // bridged constant and branch with the two-operand compare.
                    if (element is BranchInstruction && element.opcode() in ZERO_CONDITION_OPCODES) {
                        builder.invokedynamic(site)
                            .branch(zeroConditionCompare(element.opcode()), element.target())
                        return
                    }
                    // Apart from the branch form, only a literal-pushing instruction can be
                    // replaced here; the site then pushes the bridged value in its place.
                    check(element is ConstantInstruction) {
                        "Physical CONSTANT site ${plan.key.bindingId} no longer names its immutable authored literal"
                    }
                    builder.invokedynamic(site)
                    return
                }
                // The handle depends on both the instruction type and the operation type; any
                // other pairing means the site no longer matches its plan and fails.
                val originalHandle = when {
                    element is InvokeInstruction && operation is PatchOperation.InvokeRewrite ->
                        originalHandle(element, operation.anchor)
                    element is InvokeInstruction && operation is PatchOperation.ModifyArgs ->
                        originalHandle(element, operation.anchor)
                    element is FieldInstruction && operation is PatchOperation.FieldRewrite ->
                        originalFieldHandle(operation.anchor)
                    // For a constructor cluster the instruction is the <init> call, and the
                    // handle's parameters come from constructorType.
                    element is InvokeInstruction && operation is PatchOperation.NewRewrite -> MethodHandleDesc.ofConstructor(
                        ClassDesc.of(operation.anchor.ownerBinaryName),
                        *operation.anchor.constructorType.parameterList().toTypedArray(),
                    )
                    else -> error(
                        "Physical ${plan.key.physicalFamily} site ${plan.key.bindingId} no longer names its immutable authored instruction",
                    )
                }
                // emitSingletonReplaceNullCheck decides by itself whether a check applies, and
                // returns with nothing emitted for static members and for other operations.
                if (plan.outer.isEmpty()) emitSingletonReplaceNullCheck(builder, plan)
                // The alias is the operation id value only when the plan has exactly one logical
                // receipt; with zero or several, orEmpty gives an empty alias.
                val evidenceAlias = plan.logicalReceipts.singleOrNull()?.operationId?.value.orEmpty()
                builder.invokedynamic(
                    physicalOriginalSite(
                        plan.key.bindingId,
                        plan.bridgeType,
                        plan.key.sortedPhysicalSiteIndex,
                        originalHandle,
                        evidenceAlias,
                    ),
                )
            }

            /**
             * Every assigned ordinal must be below the final count, so it was reached during the
             * pass. Example: an assignment at 12 in a body of 10 instructions fails.
             */
            override fun atEnd(builder: CodeBuilder) {
                check(currentAssignments.keys.all { it < instructionOrdinal }) {
                    "A physical rewrite coordinate disappeared before materialization"
                }
            }
        }
    }
    return transformMethod(model, target, transform)
}

/**
 * Uses the same spill, test, throw and reload sequence as the lowering functions, and emits it
 * only when the plan has a replacement operation.
 */
private fun emitSingletonReplaceNullCheck(builder: CodeBuilder, plan: ResolvedPhysicalSitePlan) {
    val operation = plan.replacement?.operation ?: return
    val operands = when (operation) {
        is PatchOperation.InvokeRewrite -> {
            // Static calls and static fields have no receiver, so nothing is emitted for them.
            if (operation.anchor.kind == PatchOperation.InvocationKind.STATIC) return
            plan.siteType.parameterList()
        }
        is PatchOperation.FieldRewrite -> {
            if (operation.anchor.fieldKind == PatchOperation.FieldKind.STATIC) return
            fieldOperandTypes(operation.anchor)
        }
        else -> return
    }
    val locals = spillOperands(builder, operands)
    val ok = builder.newLabel()
    builder.load(operands.first(), locals.first())
    builder.ifnonnull(ok)
        .aconst_null()
        .athrow()
        .labelBinding(ok)
    builder.reloadOperands(operands, locals)
}

internal fun originalHandle(
    instruction: InvokeInstruction,
    anchor: PatchOperation.InvokeAnchor,
): DirectMethodHandleDesc {
    // VIRTUAL and INTERFACE map to fixed kinds. For STATIC and SPECIAL, the instruction's
    // interface flag picks the interface variant.
    val kind = when (anchor.kind) {
        PatchOperation.InvocationKind.STATIC ->
            if (instruction.isInterface) DirectMethodHandleDesc.Kind.INTERFACE_STATIC
            else DirectMethodHandleDesc.Kind.STATIC
        PatchOperation.InvocationKind.VIRTUAL ->
            DirectMethodHandleDesc.Kind.VIRTUAL
        PatchOperation.InvocationKind.INTERFACE ->
            DirectMethodHandleDesc.Kind.INTERFACE_VIRTUAL
        PatchOperation.InvocationKind.SPECIAL ->
            if (instruction.isInterface) DirectMethodHandleDesc.Kind.INTERFACE_SPECIAL
            else DirectMethodHandleDesc.Kind.SPECIAL
    }
    // For virtual and interface kinds, ofMethod takes the method type without the receiver; the
    // handle's own type adds it.
    return MethodHandleDesc.ofMethod(
        kind,
        ClassDesc.of(anchor.ownerBinaryName),
        anchor.methodName,
        anchor.methodType,
    )
}

internal fun originalFieldHandle(anchor: PatchOperation.FieldAnchor): DirectMethodHandleDesc {
    // Access and field kind pick one of four getter or setter kinds.
    val kind = when (anchor.access) {
        PatchOperation.FieldAccess.GET ->
            if (anchor.fieldKind == PatchOperation.FieldKind.STATIC) {
                DirectMethodHandleDesc.Kind.STATIC_GETTER
            } else {
                DirectMethodHandleDesc.Kind.GETTER
            }
        PatchOperation.FieldAccess.PUT ->
            if (anchor.fieldKind == PatchOperation.FieldKind.STATIC) {
                DirectMethodHandleDesc.Kind.STATIC_SETTER
            } else {
                DirectMethodHandleDesc.Kind.SETTER
            }
    }
    return MethodHandleDesc.ofField(kind, ClassDesc.of(anchor.ownerBinaryName), anchor.fieldName, anchor.fieldType)
}

private fun requireSupportedFieldRewrite(
    model: ClassModel,
    target: MethodModel,
    operation: PatchOperation.FieldRewrite,
) {
    val anchor = operation.anchor
    // Instance field rewrites in a constructor are rejected, whatever the access.
    if (anchor.fieldKind == PatchOperation.FieldKind.INSTANCE && target.methodName().equalsString("<init>")) {
        throw failure(
            PatchTransformException.Code.UNSUPPORTED_OPERATION,
            operation.operationId,
            "Instance field rewrites in constructors may expose uninitializedThis and are unsupported",
        )
    }
    // Only writes need the finality proof; reads return here.
    if (anchor.access != PatchOperation.FieldAccess.PUT) return
    val descriptor = anchor.fieldType.descriptorString()
    // Prefer the declaration in the class being patched; otherwise fall back to reflection.
    val finality = when (anchor.ownerBinaryName) {
        binaryOwner(model) -> model.fields().firstOrNull {
            it.fieldName().equalsString(anchor.fieldName) && it.fieldType().equalsString(descriptor)
        }?.let { (it.flags().flagsMask() and AccessFlag.FINAL.mask()) != 0 }
        else -> null
    } ?: LoweringHierarchy.loadVisibleClass(anchor.ownerBinaryName)?.let {
        reflectedFieldFinality(it, anchor.fieldName, descriptor)
    }
    // Only a field proven non-final passes: unknown finality is rejected, and so is a final field.
    if (finality == null) {
        throw failure(
            PatchTransformException.Code.UNSUPPORTED_OPERATION,
            operation.operationId,
            "Could not prove that field ${anchor.ownerBinaryName}.${anchor.fieldName}:$descriptor is non-final",
        )
    }
    if (finality) {
        throw failure(
            PatchTransformException.Code.UNSUPPORTED_OPERATION,
            operation.operationId,
            "Final field writes cannot be represented by a MethodHandle-backed rewrite site",
        )
    }
}

/**
 * Searches the owner, its superclasses and its interfaces breadth-first, and returns the finality
 * of the first field matching both name and type descriptor. It returns null if no type declares
 * one. The visited set keeps an interface reached by several paths from being scanned twice.
 * Example: for C extends B implements I, the order is C, then B, then I, then their supertypes.
 */
private fun reflectedFieldFinality(owner: Class<*>, name: String, descriptor: String): Boolean? {
    val queue = ArrayDeque<Class<*>>()
    val visited = HashSet<Class<*>>()
    queue += owner
    while (queue.isNotEmpty()) {
        val current = queue.removeFirst()
        if (!visited.add(current)) continue
        // declaredFields includes private fields but not inherited ones, which is why the
        // supertypes are queued.
        current.declaredFields.firstOrNull {
            it.name == name && it.type.descriptorString() == descriptor
        }?.let { return Modifier.isFinal(it.modifiers) }
        current.superclass?.let(queue::addLast)
        current.interfaces.forEach(queue::addLast)
    }
    return null
}
