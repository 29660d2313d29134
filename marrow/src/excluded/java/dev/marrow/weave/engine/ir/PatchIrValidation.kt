/*
 * Checks patch IR operations against JVM method descriptors and throws InvalidPatchIrException on
 * any mismatch. rewriteShape reads a rewrite operation's map into a RewriteShape.
 * validateRewriteHandler then uses that shape with the site's type to derive the expected handler
 * descriptor and compares it through requireSameHandler. injectHandlerType gives the
 * action-handler shape for each inject anchor. modifyShape, modifyContext and deriveContext parse
 * modify and rewrite handlers by position. The arity checks count JVM slots with parameterSlots.
 */
package dev.marrow.weave.engine.ir

import dev.marrow.weave.PatchOperation
import java.lang.constant.ClassDesc
import java.lang.constant.ConstantDescs.CD_Object
import java.lang.constant.ConstantDescs.CD_Throwable
import java.lang.constant.ConstantDescs.CD_boolean
import java.lang.constant.ConstantDescs.CD_void
import java.lang.constant.MethodTypeDesc

/**
 * Return type that marks a modify handler as a decision handler in modifyShape.
 */
internal val PATCH_DECISION: ClassDesc = ClassDesc.of("dev.marrow.weave.Decision")
/**
 * Descriptor of a void handler whose single parameter is an Args.
 */
internal val ARGS_HANDLER: MethodTypeDesc = MethodTypeDesc.of(CD_void, ClassDesc.of("dev.marrow.weave.Args"))

/**
 * Chooses the shape from the "mode" key and checks the operation's keys against the list for that
 * mode, passing label for error context. Only wrap yields a proceed carrier and reads exactlyOnce;
 * the other modes get a null carrier and false.
 */
internal fun rewriteShape(operation: Map<*, *>, local: String, label: String): RewriteShape =
    when (operation.string("mode")) {
        "replace" -> {
            // replace and condition take the same key set; wrap adds exactlyOnce and proceed.
            operation.requireKeys(listOf("after", "anchor", "behavior", "handler", "id", "kind", "mode", "optional", "target"), label)
            RewriteShape(PatchOperation.RewriteMode.REPLACE, null, false)
        }

        "condition" -> {
            operation.requireKeys(listOf("after", "anchor", "behavior", "handler", "id", "kind", "mode", "optional", "target"), label)
            RewriteShape(PatchOperation.RewriteMode.CONDITION, null, false)
        }

        "wrap" -> {
            operation.requireKeys(
                listOf("after", "anchor", "behavior", "exactlyOnce", "handler", "id", "kind", "mode", "optional", "proceed", "target"),
                label,
            )
            val proceed = operation.objectValue("proceed")
            proceed.requireKeys(listOf("descriptor", "interface", "method"), "proceed")
            // Any IllegalArgumentException while building the carrier is rethrown as
            // InvalidPatchIrException, so callers handle a single failure type.
            val carrier = try {
                PatchOperation.ProceedCarrier(
                    methodDescriptor(proceed.string("descriptor")),
                    proceed.string("interface"),
                    proceed.string("method"),
                )
            } catch (failure: IllegalArgumentException) {
                throw InvalidPatchIrException("Invalid proceed carrier: ${failure.message}")
            }
            RewriteShape(PatchOperation.RewriteMode.WRAP, carrier, operation.boolean("exactlyOnce"))
        }

        else -> throw InvalidPatchIrException("Patch $local has unknown rewrite mode")
    }

// The IR's constructed handler shape must be derivable from the site plus the mode.
internal fun validateRewriteHandler(
    rewrite: RewriteShape,
    declared: MethodTypeDesc,
    effective: MethodTypeDesc,
    local: String,
) {
    // Example: for site (I)J, condition derives (I)Z, replace derives (I)J, and wrap with
    // interface p.Proceed derives (Lp/Proceed;I)J. CONDITION is tested before the carrier.
    val derived = when {
        rewrite.mode == PatchOperation.RewriteMode.CONDITION -> effective.changeReturnType(CD_boolean)
        // Among shapes built by rewriteShape, only WRAP carries a proceed carrier, so this branch
        // covers REPLACE.
        rewrite.proceed == null -> effective
        else -> {
            // The carrier's recorded descriptor must equal the site's constructed shape.
            if (rewrite.proceed.descriptor != effective) {
                throw InvalidPatchIrException(
                    "Patch $local proceed descriptor ${rewrite.proceed.descriptor.descriptorString()} " +
                        "disagrees with site ${effective.descriptorString()}",
                )
            }
            // The proceed interface becomes the handler's first parameter, ahead of the site's own
            // parameters.
            effective.insertParameterTypes(0, ClassDesc.of(rewrite.proceed.interfaceBinaryName))
        }
    }
    requireSameHandler(declared, derived, local)
}

// A modify-args site may use at most 252 JVM input slots.
internal fun requireArgsArity(siteType: MethodTypeDesc, localId: String) {
    // Example: parameters (J, D, I) count 2 + 2 + 1 = 5 slots. Exactly 252 slots still passes.
    val slots = parameterSlots(siteType.parameterList())
    if (slots > 252) {
        throw InvalidPatchIrException(
            "Patch $localId modify-args site uses $slots JVM input slots; the supported maximum is 252",
        )
    }
}

// Action-handler shape by anchor.
internal fun injectHandlerType(target: PatchOperation.MethodTarget, anchor: PatchOperation.InjectAnchor): MethodTypeDesc =
    when (anchor) {
        is PatchOperation.InjectAnchor.MethodEntry -> MethodTypeDesc.of(CD_void)
        is PatchOperation.InjectAnchor.InitializedThis ->
            MethodTypeDesc.of(CD_void, ClassDesc.of(target.ownerBinaryName))

        is PatchOperation.InjectAnchor.NormalReturn, is PatchOperation.InjectAnchor.TailReturn ->
            if (target.methodType.returnType() == CD_void) {
                // A return anchor in a void method has no value to pass, so the action is bare.
                MethodTypeDesc.of(CD_void)
            } else {
                // A non-void method's return anchor hands the returned value to the action.
                MethodTypeDesc.of(CD_void, target.methodType.returnType())
            }

        is PatchOperation.InjectAnchor.ExceptionalExit -> MethodTypeDesc.of(CD_void, CD_Throwable)
        is PatchOperation.InjectAnchor.Invoke ->
            when {
                // A non-zero `by` takes a bare action.
                anchor.by != 0 -> MethodTypeDesc.of(CD_void)
                // Before the call, the action receives the receiver (unless static) and the
                // arguments, in that order.
                anchor.timing == PatchOperation.Timing.BEFORE ->
                    MethodTypeDesc.of(CD_void, invocationOperands(anchor.invocation))
                // After the call, a void callee gives a bare action; otherwise the action receives
                // the call's result.
                anchor.invocation.methodType.returnType() == CD_void -> MethodTypeDesc.of(CD_void)
                else ->
                    MethodTypeDesc.of(CD_void, anchor.invocation.methodType.returnType())
            }

        is PatchOperation.InjectAnchor.Field ->
            when {
                // A non-zero `by` takes a bare action.
                anchor.by != 0 -> MethodTypeDesc.of(CD_void)
                // Before a field access, the action takes the site type's parameters; after the
                // access, it takes the site type's result unless that result is void.
                anchor.timing == PatchOperation.Timing.BEFORE ->
                    MethodTypeDesc.of(CD_void, anchor.field.siteType().parameterList())

                anchor.field.siteType().returnType() == CD_void -> MethodTypeDesc.of(CD_void)
                else -> MethodTypeDesc.of(CD_void, anchor.field.siteType().returnType())
            }

        is PatchOperation.InjectAnchor.InvokeAssign -> MethodTypeDesc.of(CD_void)
        // Constant and intrinsic anchors take a bare action.
        is PatchOperation.InjectAnchor.Constant -> MethodTypeDesc.of(CD_void)
        is PatchOperation.InjectAnchor.Intrinsic -> MethodTypeDesc.of(CD_void)
    }

// The operands an invocation implicitly hands its caller: the callee's receiver (for an
// instance call) and its parameters. The return value is not among them.
internal fun invocationOperands(invocation: PatchOperation.InvokeAnchor): List<ClassDesc> = buildList {
    // Static calls contribute no receiver. Example: an instance call to p.Owner.m(JI) gives
    // [Lp/Owner;, J, I].
    if (invocation.kind != PatchOperation.InvocationKind.STATIC) add(ClassDesc.of(invocation.ownerBinaryName))
    addAll(invocation.methodType.parameterList())
}

/**
 * The check is exact descriptor equality; a subtype or boxed form does not count as a match.
 */
internal fun requireSameHandler(declared: MethodTypeDesc, effective: MethodTypeDesc, localId: String) {
    if (declared != effective) {
        throw InvalidPatchIrException("Patch $localId handler ${declared.descriptorString()} disagrees with ${effective.descriptorString()}")
    }
}

// A decision handler may use at most 252 JVM input slots.
internal fun requireDecisionArity(parameters: List<ClassDesc>, localId: String) {
    // Counts the handler's own parameters, including the modified value and any context.
    val slots = parameterSlots(parameters)
    if (slots > 252) {
        throw InvalidPatchIrException(
            "Patch $localId decision handler uses $slots JVM input slots; the supported maximum is 252",
        )
    }
}

// A rewrite site may use at most 250 JVM input slots.
internal fun requireRewriteArity(siteType: MethodTypeDesc, localId: String) {
    val slots = parameterSlots(siteType.parameterList())
    // Rewrite sites allow 250 slots, two fewer than the modify-args and decision limits.
    if (slots > 250) {
        throw InvalidPatchIrException(
            "Patch $localId rewrite site uses $slots JVM input slots; the supported maximum is 250",
        )
    }
}

/**
 * Only long ("J") and double ("D") take two slots; references and other primitives take one.
 * Example: [J, Object, D] gives 5, and an empty list gives 0.
 */
internal fun parameterSlots(parameters: List<ClassDesc>): Int = parameters.sumOf { if (it.descriptorString() == "J" || it.descriptorString() == "D") 2 else 1 }

internal fun modifyShape(
    declared: MethodTypeDesc,
    valueType: ClassDesc,
    target: PatchOperation.MethodTarget,
    local: String,
): ModifyShape {
    // The return type alone decides whether the handler is a decision; the value type is then just
    // the first parameter.
    if (declared.returnType() == PATCH_DECISION) {
        // A decision's default target is `Object (P...)` over the handler's parameters; a
        // constructor cannot short-circuit.
        if (target.methodName == "<init>") {
            throw InvalidPatchIrException("Patch $local a modify decision cannot short-circuit a constructor")
        }
        // The modified value is the boundary operand; no locals or shares are captured.
        val context = deriveContext(declared, listOf(valueType), emptyList(), target, contextAllowed = true, local = local)
        // Runs after context parsing, so a malformed shape is reported before an arity overflow.
        requireDecisionArity(declared.parameterList(), local)
        // Example: handler (ILp/Owner;)Ldev/marrow/weave/Decision; gives default target
        // (ILp/Owner;)Ljava/lang/Object;.
        val defaultTarget = MethodTypeDesc.of(CD_Object, declared.parameterList())
        return ModifyShape(context, shortCircuits = true, defaultTarget = defaultTarget)
    }
    // A non-decision handler is its own default target.
    return ModifyShape(modifyContext(declared, valueType, target, local), shortCircuits = false, defaultTarget = declared)
}

// A plain value-replacement handler returns exactly the modified value: `R h(R x[, ctx...])`. It
// captures no shares, so its trailing shape is the explicit context only.
internal fun modifyContext(
    declared: MethodTypeDesc,
    valueType: ClassDesc,
    target: PatchOperation.MethodTarget,
    local: String,
): PatchOperation.ContextCapture {
    // Example: for value type I, the handler must return I; a handler returning Object or void is
    // rejected here.
    if (declared.returnType() != valueType) {
        throw InvalidPatchIrException("Patch $local handler ${declared.descriptorString()} must return the modified value type ${valueType.descriptorString()}")
    }
    return deriveContext(declared, listOf(valueType), emptyList(), target, contextAllowed = true, local = local)
}

// The single position-driven parse of a modify/rewrite handler: `boundary ++ context ++ locals ++
// shares`. The context is inferred from the middle (rejecting ambiguity).
internal fun deriveContext(
    declared: MethodTypeDesc,
    boundary: List<ClassDesc>,
    locals: List<PatchOperation.LocalCapture>,
    target: PatchOperation.MethodTarget,
    contextAllowed: Boolean,
    local: String,
    shares: List<PatchOperation.ShareCapture> = emptyList(),
): PatchOperation.ContextCapture {
    fun shapeFailure(): Nothing =
        throw InvalidPatchIrException(
            "Patch $local handler ${declared.descriptorString()} must declare the boundary operands ${boundary.map(ClassDesc::descriptorString)}, " +
                "then a context of (), (receiver), (args...), or (receiver, args...), then any trailing locals",
        )

    // Example: boundary [I], one local of type J and one share, with parameters (I, Lp/Owner;, J,
    // LOCAL_REF), leave middle [Lp/Owner;], which parses as RECEIVER.
    val parameters = declared.parameterList()
    // Trailing locals are each local capture's parameter type, then one reference cell per share.
    val trailingLocals =
        locals.map(PatchOperation.LocalCapture::parameterType) + shares.map { PatchOperation.LocalCapture.LOCAL_REF }
    // This size guard keeps the subList ranges below in bounds.
    if (parameters.size < boundary.size + trailingLocals.size) shapeFailure()
    if (parameters.subList(0, boundary.size) != boundary) shapeFailure()
    if (parameters.subList(parameters.size - trailingLocals.size, parameters.size) != trailingLocals) shapeFailure()
    val middle = parameters.subList(boundary.size, parameters.size - trailingLocals.size)
    // An empty middle is NONE even where context is not allowed.
    if (middle.isEmpty()) return PatchOperation.ContextCapture.NONE
    if (!contextAllowed) {
        throw InvalidPatchIrException("Patch $local context capture is valid only at method entry or normal return")
    }
    val receiver = ClassDesc.of(target.ownerBinaryName)
    val arguments = target.methodType.parameterList()
    // Both flags hold only when the target takes exactly one parameter of its own owner type, such
    // as Owner.m(Owner).
    val receiverOnly = middle == listOf(receiver)
    val argumentsOnly = arguments.isNotEmpty() && middle == arguments
    // A middle that reads as both receiver-only and args-only is ambiguous; reject rather than guess.
    if (receiverOnly && argumentsOnly) {
        throw InvalidPatchIrException(
            "Patch $local context is ambiguous: the target's argument list equals its owner; declare the full (receiver, args...) form or none",
        )
    }
    return when {
        // FULL is tested first. For a no-argument target, (receiver) equals (receiver, args...),
        // so it parses as FULL rather than RECEIVER.
        middle == listOf(receiver) + arguments -> PatchOperation.ContextCapture.FULL
        middle == listOf(receiver) -> PatchOperation.ContextCapture.RECEIVER
        argumentsOnly -> PatchOperation.ContextCapture.ARGS
        else -> shapeFailure()
    }
}
