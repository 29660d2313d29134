/*
 * Works out which values an injection hands to its handler and emits the bytecode that loads them:
 * the receiver and parameters taken from the target's descriptor, locals captured at anchor sites,
 * and Ref cells for shares. The resolve functions produce slot and type pairs, and the CodeBuilder
 * extensions turn these into loads. For by-reference captures, loadCaptured wraps each value in a
 * new Ref held in a temp; writeCaptured, called later with the same captured list and those temps,
 * unboxes the Ref's value back into the original local. Boxing and unboxing of primitives go
 * through the wrapper table.
 */
package dev.marrow.weave.engine

import dev.marrow.weave.PatchOperation
import dev.marrow.weave.PatchOperation.ContextCapture
import dev.marrow.weave.PatchOperation.InjectAnchor

import java.lang.classfile.ClassModel
import java.lang.classfile.CodeBuilder
import java.lang.classfile.MethodModel
import java.lang.classfile.TypeKind
import java.lang.constant.ClassDesc
import java.lang.constant.ConstantDescs
import java.lang.constant.MethodTypeDesc

private val LOCAL_REF: ClassDesc = PatchOperation.LocalCapture.LOCAL_REF
private val LOCAL_REF_INIT: MethodTypeDesc =
    MethodTypeDesc.of(ConstantDescs.CD_void, ConstantDescs.CD_Object)
/**
 * Decision values arrive as an Object[]; emitDecisionUnbox reads element 0.
 */
private val DECISION_VALUE_CARRIER: ClassDesc = ClassDesc.ofDescriptor("[Ljava/lang/Object;")
/**
 * Keyed by primitive descriptor string, each entry giving the wrapper class and its unboxing
 * method; void is absent, so it is never boxed.
 */
private val PRIMITIVE_WRAPPERS: Map<String, Pair<ClassDesc, String>> = mapOf(
    "I" to (ClassDesc.of("java.lang.Integer") to "intValue"),
    "J" to (ClassDesc.of("java.lang.Long") to "longValue"),
    "F" to (ClassDesc.of("java.lang.Float") to "floatValue"),
    "D" to (ClassDesc.of("java.lang.Double") to "doubleValue"),
    "Z" to (ClassDesc.of("java.lang.Boolean") to "booleanValue"),
    "B" to (ClassDesc.of("java.lang.Byte") to "byteValue"),
    "S" to (ClassDesc.of("java.lang.Short") to "shortValue"),
    "C" to (ClassDesc.of("java.lang.Character") to "charValue"),
)

/**
 * Resolve the requested context capture of the target method: the receiver (slot 0) and/or the
 * target's parameters, each with its type and local slot.
 */
internal fun resolveContext(
    target: MethodModel,
    operation: PatchOperation,
    context: ContextCapture,
    targetOwner: String,
    targetType: MethodTypeDesc,
): ResolvedContext {
    if (context == ContextCapture.NONE) return ResolvedContext.EMPTY
    // 0x0008 is the JVM ACC_STATIC flag; a static method has no receiver, so its parameters start
    // at slot 0.
    val isStatic = (target.flags().flagsMask() and 0x0008) != 0
    val types = mutableListOf<ClassDesc>()
    val slots = mutableListOf<LocalFrames.ResolvedLocal>()
    // For an instance method (JI)V the long sits at slot 1 and the int at slot 3.
    var slot = if (isStatic) 0 else 1
    // When the receiver is requested it is listed first, so the load order is receiver, then
    // parameters.
    if (context == ContextCapture.RECEIVER || context == ContextCapture.FULL) {
        if (isStatic) throw failure(
            PatchTransformException.Code.UNSUPPORTED_OPERATION, operation.operationId,
            "receiver context requires an instance target method",
        )
        val owner = ClassDesc.of(targetOwner)
        types += owner
        slots += LocalFrames.ResolvedLocal(0, owner)
    }
    if (context == ContextCapture.ARGS || context == ContextCapture.FULL) {
        for (index in 0 until targetType.parameterCount()) {
            val parameter = targetType.parameterType(index)
            types += parameter
            slots += LocalFrames.ResolvedLocal(slot, parameter)
            // Uses the raw slotSize, so each long or double moves the next slot forward by 2.
            slot += TypeKind.from(parameter).slotSize()
        }
    }
    return ResolvedContext(types.toList(), slots.toList())
}

/** Load the captured context's locals onto the operand stack. */
internal fun CodeBuilder.loadContext(context: ResolvedContext) {
    for (local in context.slots) {
        // Locals are loaded in list order, so the handler's parameters must follow the
        // receiver-then-parameters order built by resolveContext.
        loadLocal(loadableKind(LocalFrames.normalize(local.type)), local.slot)
    }
}

/** Verify the captured context's slots at the given instruction ordinals. */
internal fun verifyContextAt(
    model: ClassModel,
    target: MethodModel,
    operation: PatchOperation,
    context: ResolvedContext,
    ordinals: Collection<Int>,
) {
    // An empty context needs no frame check, so the verifier is not run.
    if (context.isEmpty) return
    LocalFrames.verifyContextSlots(model, target, operation.operationId, ordinals, context.slots)
}

/** Resolve the injection's captured locals at the sites its anchor selects. */
internal fun resolveInjectLocals(
    model: ClassModel,
    target: MethodModel,
    operation: PatchOperation.Inject,
    selection: () -> Set<Int>,
): List<LocalFrames.ResolvedLocal> {
    if (operation.locals.isEmpty()) return emptyList()
    // Invoke and Field anchors carry a shift; InvokeAssign resolves at instruction boundaries with
    // no start boundary; every other anchor takes the unshifted path.
    val shift = when (val anchor = operation.anchor) {
        is InjectAnchor.Invoke -> anchor.by
        is InjectAnchor.Field -> anchor.by
        is InjectAnchor.InvokeAssign -> return LocalFrames.resolveCapturesAtBoundaries(
            model, target, operation.operationId, operation.locals, emptyList(), selection(),
        )
        else -> 0
    }
    // With a shift, shiftedEmission decides where the code lands; the method start is added as
    // boundary 0 only when that emission is at the start.
    if (shift != 0) {
        val emission = shiftedEmission(target, operation, selection(), shift)
        return LocalFrames.resolveCapturesAtBoundaries(
            model, target, operation.operationId, operation.locals,
            if (emission.atStart) listOf(0) else emptyList(),
            emission.afterInstructionOrdinals,
        )
    }
    // HEAD resolves at ordinal 0, RETURN at every reachable return, TAIL at the single tail
    // return, and instruction anchors at the selected ordinals; any other anchor cannot capture
    // locals.
    val siteOrdinals = when (operation.anchor) {
        is InjectAnchor.MethodEntry -> listOf(0)
        is InjectAnchor.NormalReturn -> reachableReturnOrdinals(target, operation.operationId)
        is InjectAnchor.TailReturn -> listOf(tailReturnOrdinal(target, operation))
        is InjectAnchor.Invoke, is InjectAnchor.Field, is InjectAnchor.Constant, is InjectAnchor.Intrinsic -> selection()
        else -> throw failure(
            PatchTransformException.Code.LOCAL_CAPTURE_UNRESOLVED, operation.operationId,
            "local capture is valid only at HEAD, RETURN, and instruction anchors",
        )
    }
    // An empty selection fails here instead of returning no locals, which would silently drop the
    // captures.
    if (siteOrdinals.isEmpty()) throw failure(
        PatchTransformException.Code.LOCAL_CAPTURE_UNRESOLVED, operation.operationId,
        "the anchor selected no sites to resolve locals at",
    )
    return LocalFrames.resolveCaptures(model, target, operation, siteOrdinals)
}

/** Load captured originals. A ref site first allocates an identity-distinct Ref per execution. */
internal fun CodeBuilder.loadCaptured(
    operation: PatchOperation.Inject,
    captured: List<LocalFrames.ResolvedLocal>,
): List<Int?> {
    // Parallel to captured: null for a by-value capture, the temp slot holding the Ref for a
    // by-reference one.
    val temps = ArrayList<Int?>(captured.size)
    for ((index, local) in captured.withIndex()) {
        val kind = loadableKind(LocalFrames.normalize(local.type))
        // operation.locals is indexed in step with captured, so both lists must have the same
        // order and length.
        val capture = operation.locals[index]
        if (!capture.ref) { loadLocal(kind, local.slot); temps += null; continue }
        // Stack trace: new and dup leave two Refs, the loaded and boxed value is added, and the
        // constructor consumes one Ref plus the value, leaving one Ref.
        new_(LOCAL_REF).dup(); loadLocal(kind, local.slot); emitBox(capture.type); invokespecial(LOCAL_REF, "<init>", LOCAL_REF_INIT)
        // The dup keeps one Ref on the stack for the handler while the copy in the temp lets
        // writeCaptured read it after the call.
        val temp = EngineLocalProvenance.allocate(this, TypeKind.REFERENCE); dup(); astore(temp); temps += temp
    }
    return temps
}

internal fun CodeBuilder.writeCaptured(operation: PatchOperation.Inject, captured: List<LocalFrames.ResolvedLocal>, temps: List<Int?>) {
    for ((index, local) in captured.withIndex()) {
        // By-value captures have a null temp and are not written back.
        val temp = temps[index] ?: continue
        val capture = operation.locals[index]
        // Reads the Ref's value as the handler left it, converts it to the capture type and stores
        // it into the original local slot.
        aload(temp); getfield(LOCAL_REF, "value", ConstantDescs.CD_Object)
        emitRefUnbox(capture.type); storeLocal(loadableKind(LocalFrames.normalize(local.type)), local.slot)
    }
}

internal fun CodeBuilder.emitBox(primitive: ClassDesc) {
    // A reference type has no wrapper entry and is left on the stack unchanged.
    val spec = PRIMITIVE_WRAPPERS[primitive.descriptorString()] ?: return
    invokestatic(spec.first, "valueOf", MethodTypeDesc.of(spec.first, primitive))
}
internal fun CodeBuilder.emitRefUnbox(primitive: ClassDesc) {
    val spec = PRIMITIVE_WRAPPERS[primitive.descriptorString()] ?: run { checkcast(primitive); return }
    checkcast(spec.first).invokevirtual(spec.first, spec.second, MethodTypeDesc.of(primitive))
}
/**
 * Every share gets the same Ref type, one per entry in shares.
 */
internal fun shareTypes(operation: PatchOperation.Inject): List<ClassDesc> = operation.shares.map { LOCAL_REF }

internal fun CodeBuilder.emitDecisionUnbox(primitive: ClassDesc) {
    // Casts the carrier to Object[], takes element 0, then unboxes it like emitRefUnbox.
    checkcast(DECISION_VALUE_CARRIER).iconst_0().aaload()
    val spec = PRIMITIVE_WRAPPERS[primitive.descriptorString()] ?: run { checkcast(primitive); return }
    checkcast(spec.first).invokevirtual(spec.first, spec.second, MethodTypeDesc.of(primitive))
}
