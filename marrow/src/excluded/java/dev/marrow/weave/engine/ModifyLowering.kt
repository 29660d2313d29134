package dev.marrow.weave.engine

import dev.marrow.weave.PatchOperation
import java.lang.classfile.ClassModel
import java.lang.classfile.CodeBuilder
import java.lang.classfile.CodeElement
import java.lang.classfile.CodeTransform
import java.lang.classfile.Instruction
import java.lang.classfile.MethodModel
import java.lang.classfile.instruction.InvokeInstruction
import java.lang.classfile.instruction.ReturnInstruction
import java.lang.constant.ClassDesc
import java.lang.constant.ConstantDescs
import java.lang.constant.MethodTypeDesc

private val METHOD_RETURN: ClassDesc =
    ClassDesc.of("dev.marrow.weave.bootstrap.PatchBootstrap\$MethodReturn")

/**
 * Operations not listed here capture no context.
 */
private fun declaredModifyContext(operation: PatchOperation): PatchOperation.ContextCapture =
    when (operation) {
        is PatchOperation.ModifyArgument -> operation.context
        is PatchOperation.ModifyReturn -> operation.context
        is PatchOperation.ModifyInvokeResult -> operation.context
        is PatchOperation.ModifyFieldValue -> operation.context
        is PatchOperation.ModifyNewResult -> operation.context
        is PatchOperation.ModifyIntrinsicValue -> operation.context
        is PatchOperation.ModifyReceiver -> operation.context
        is PatchOperation.ModifyVariable -> operation.context
        else -> PatchOperation.ContextCapture.NONE
    }

/**
 * Operations not listed here never decide.
 */
private fun declaredModifyDecides(operation: PatchOperation): Boolean =
    when (operation) {
        is PatchOperation.ModifyReturn -> operation.decides
        is PatchOperation.ModifyInvokeResult -> operation.decides
        is PatchOperation.ModifyFieldValue -> operation.decides
        is PatchOperation.ModifyNewResult -> operation.decides
        is PatchOperation.ModifyIntrinsicValue -> operation.decides
        is PatchOperation.ModifyArgument -> operation.decides
        is PatchOperation.ModifyReceiver -> operation.decides
        is PatchOperation.ModifyVariable -> operation.decides
        else -> false
    }

/**
 * Emits a decision site for the value on top of the stack: CONTINUE keeps the
 * original value, a `MethodReturn` returns its value from the whole method,
 * and anything else is unboxed as the replacement value.
 */
internal fun emitModifyDecision(
    builder: CodeBuilder,
    operation: PatchOperation,
    context: ResolvedContext,
    valueType: ClassDesc,
    targetReturnType: ClassDesc,
    handlerType: MethodTypeDesc,
    siteIndex: Int,
) {
    val kind = loadableKind(valueType)
    // The scratch local is sized by the value's loadable kind, so wide types such as long and
    // double get a two-slot local.
    val tmp = EngineLocalProvenance.allocate(builder, kind)
    val keep = builder.newLabel()
    val shortCircuit = builder.newLabel()
    val out = builder.newLabel()
    // Keep a copy of the original value for the CONTINUE path.
    builder.storeLocal(kind, tmp).loadLocal(kind, tmp)
    loadContext(builder, context)
    // The decision handler returns Object. Each test dups it first, so a copy survives the branch
    // that is taken. CONTINUE is matched by reference identity, so only that exact sentinel object
    // keeps the original.
    builder.invokedynamic(decisionSite(operation, handlerType, siteIndex))
        .dup()
        .getstatic(BOOTSTRAP_OWNER, "CONTINUE", ConstantDescs.CD_Object)
        .if_acmpeq(keep)
        .dup()
        .instanceOf(METHOD_RETURN)
        .ifne(shortCircuit)
    // Fall-through means the handler returned neither CONTINUE nor a `MethodReturn`, so the object
    // is the replacement and is unboxed to the modified value's type.
    emitDecisionUnbox(builder, valueType)
    builder.goto_(out)
        .labelBinding(shortCircuit)
        .checkcast(METHOD_RETURN)
        .getfield(METHOD_RETURN, "value", ConstantDescs.CD_Object)
    // In a void method the value carried by `MethodReturn` is discarded and a plain return is
    // emitted.
    if (targetReturnType == ConstantDescs.CD_void) {
        builder.pop().return_()
    } else {
        // A short-circuit leaves the enclosing method, so its value is unboxed to the target
        // method's return type, not to `valueType`. For example, a modified `int` argument inside
        // a method returning `String` unboxes to `String` here.
        emitRefUnbox(builder, targetReturnType)
        builder.return_(loadableKind(targetReturnType))
    }
    // Only the CONTINUE path arrives here with the handler's result still on the stack from the
    // first dup. It is popped and the saved original is reloaded, so every path reaches `out` with
    // exactly one value of `valueType`.
    builder.labelBinding(keep).pop().loadLocal(kind, tmp).labelBinding(out)
}

/**
 * Lowers `modify-argument` to a [identitySite] callsite inserted immediately
 * before the selected invoke on the spilled operand stack; the handler
 * receives the argument value and returns the replacement. A `decides`
 * handler returns a [decisionSite]: CONTINUE keeps the live argument,
 * a `MethodReturn` short-circuits the whole method, and anything else
 * substitutes the argument.
 */
fun lowerModifyArgument(
    model: ClassModel,
    target: MethodModel,
    operation: PatchOperation.ModifyArgument,
    selected: Set<Int>,
): ByteArray {
    // The argument type comes from the invoked method's descriptor, not from the enclosing target
    // method.
    val argType = operation.anchor.methodType.parameterType(operation.argumentIndex)
    val context = resolveContext(
        target,
        operation,
        operation.context,
        operation.target.ownerBinaryName,
        operation.target.methodType,
    )
    val decides = operation.decides
    val handlerType = if (decides) {
        // A deciding handler returns Object because it may yield the CONTINUE sentinel, a
        // `MethodReturn`, or a boxed replacement.
        MethodTypeDesc.of(ConstantDescs.CD_Object, listOf(argType) + context.types)
    } else {
        MethodTypeDesc.of(argType, listOf(argType) + context.types)
    }
    requireHandler(operation, handlerType)
    if (decides) {
        // Deciding handlers face extra checks: their arity is validated, and then every selected
        // site is checked for short-circuit safety.
        requireDecisionArity(operation, handlerType)
        // The decision can return from the whole method, so every selected
        // site must be safe to short-circuit.
        requireShortCircuitSafe(target, operation, selected)
    }
    // Context captures are checked at the actual rewrite positions before any bytecode is emitted.
    verifyContextAt(model, target, operation, context, selected)
    val operandTypes = invocationOperandTypes(operation.anchor)
    // `ofStateful` builds a fresh transform for each use, so `ordinal` and `site` start from zero
    // every time the method is rewritten.
    return transformMethod(model, target, CodeTransform.ofStateful {
        object : CodeTransform {
            private var ordinal = 0
            /**
             * Site indexes are assigned in emission order, so each rewritten callsite gets a
             * distinct index.
             */
            private var site = 0

            override fun accept(builder: CodeBuilder, element: CodeElement) {
                // Only real instructions advance the ordinal. Labels and other pseudo-elements get
                // -1 and can never match a selected ordinal.
                val current = if (element is Instruction) ordinal++ else -1
                if (element is InvokeInstruction && current in selected) {
                    val saved = spillOperands(builder, operandTypes)
                    // For a non-static invoke the receiver occupies spilled operand 0, which
                    // shifts every argument by one. For example, argument 1 of a virtual call
                    // lives in `saved[2]`.
                    val argSlotIndex = if (operation.anchor.kind ==
                        PatchOperation.InvocationKind.STATIC
                    ) {
                        operation.argumentIndex
                    } else {
                        operation.argumentIndex + 1
                    }
                    load(builder, argType, saved[argSlotIndex])
                    if (decides) {
                        emitModifyDecision(
                            builder, operation, context, argType,
                            operation.target.methodType.returnType(),
                            handlerType, site++,
                        )
                    } else {
                        loadContext(builder, context)
                        builder.invokedynamic(
                            identitySite(operation, handlerType, site++)
                        )
                    }
                    // Writing back into the same spill slot means the reload below pushes the
                    // substitute in place of the original argument.
                    store(builder, argType, saved[argSlotIndex])
                    reloadOperands(builder, operandTypes, saved)
                    // The original invoke is emitted after the operands are reloaded, so it
                    // consumes the rewritten stack unchanged in shape.
                    builder.with(element)
                } else {
                    builder.with(element)
                }
            }
        }
    })
}

/**
 * `modify-variable` passes a resolved local through the handler at each
 * anchored position: the site loads the slot, runs the handler, and stores
 * the replacement back.
 */
fun lowerModifyVariable(
    model: ClassModel,
    target: MethodModel,
    operation: PatchOperation.ModifyVariable,
    selection: () -> Set<Int>,
): ByteArray {
    val valueType = operation.local.type
    val context = resolveContext(
        target,
        operation,
        operation.context,
        operation.target.ownerBinaryName,
        operation.target.methodType,
    )
    val decides = operation.decides
    val handlerType = if (decides) {
        MethodTypeDesc.of(ConstantDescs.CD_Object, listOf(valueType) + context.types)
    } else {
        MethodTypeDesc.of(valueType, listOf(valueType) + context.types)
    }
    requireHandler(operation, handlerType)
    // Entry anchors emit once at method entry; other anchors emit at the
    // resolved instruction positions.
    val entry = operation.anchor is PatchOperation.InjectAnchor.MethodEntry
    // The anchor kind alone determines the rewrite positions. Only non-entry, non-return anchors
    // use the caller's selection.
    val selected = when (operation.anchor) {
        is PatchOperation.InjectAnchor.MethodEntry ->
            setOf(ShareSlots.entryEmissionOrdinal(methodKey(target), target))
        is PatchOperation.InjectAnchor.NormalReturn ->
            reachableReturnOrdinals(target, operation.operationId)
        is PatchOperation.InjectAnchor.TailReturn -> setOf(tailReturnOrdinal(target, operation))
        else -> selection()
    }
    // Finding no position at all is a failure, not a silent no-op.
    if (selected.isEmpty()) {
        throw anchorFailure(operation, "modify-variable anchor", 1, invocationCount = 0)
    }
    if (decides) {
        requireDecisionArity(operation, handlerType)
        // The decision can return from the whole method, so every selected
        // site must be safe to short-circuit.
        requireShortCircuitSafe(target, operation, selected)
    }
    // Entry anchors resolve the local at position 0.
    val positions = if (entry) setOf(0) else selected
    val resolved = LocalFrames.resolveCaptures(
        model,
        target,
        operation.operationId,
        listOf(operation.local),
        positions,
    )
    // Exactly one local is requested, so exactly one resolved capture is expected.
    val slot = resolved.single()
    // Context is verified at the rewrite positions; entry anchors skip it.
    if (!entry) {
        verifyContextAt(model, target, operation, context, selected)
    }
    // The lambda captures this counter, so site indexes keep increasing across every emission of
    // `emitWrite`.
    var site = 0
    val emitWrite: (CodeBuilder) -> Unit = { builder ->
        val kind = loadableKind(LocalFrames.normalize(slot.type))
        builder.loadLocal(kind, slot.slot)
        if (decides) {
            emitModifyDecision(
                builder, operation, context, valueType,
                operation.target.methodType.returnType(),
                handlerType, site++,
            )
        } else {
            loadContext(builder, context)
            builder.invokedynamic(identitySite(operation, handlerType, site++))
        }
        builder.storeLocal(kind, slot.slot)
    }
    // For entry anchors, `entryTransform` chooses where the write is placed.
    val transform = if (entry) {
        entryTransform(operation, target, emitWrite)
    } else {
        CodeTransform.ofStateful {
            object : CodeTransform {
                private var ordinal = 0

                override fun accept(builder: CodeBuilder, element: CodeElement) {
                    val current = if (element is Instruction) ordinal++ else -1
                    // The write is emitted before the selected instruction, so that instruction
                    // already sees the replacement value.
                    if (current in selected) {
                        emitWrite(builder)
                    }
                    builder.with(element)
                }
            }
        }
    }
    return transformMethod(model, target, transform)
}

/**
 * `modify-receiver` rewrites the receiver of an instance invocation: the
 * receiver sits under the callsite's argument types on the stack, so each
 * selected invoke spills its operands, loads the receiver, runs it through
 * the receiver site (handler sees the receiver type plus declared
 * captures), stores the substitute back, and reloads the operands. The
 * receiver type binds to the anchor's owner.
 */
fun lowerModifyReceiver(
    model: ClassModel,
    target: MethodModel,
    operation: PatchOperation.ModifyReceiver,
    selected: Set<Int>,
): ByteArray {
    val receiverType = ClassDesc.of(operation.anchor.ownerBinaryName)
    val context = resolveContext(
        target,
        operation,
        operation.context,
        operation.target.ownerBinaryName,
        operation.target.methodType,
    )
    val decides = operation.decides
    val handlerType = if (decides) {
        MethodTypeDesc.of(ConstantDescs.CD_Object, listOf(receiverType) + context.types)
    } else {
        MethodTypeDesc.of(receiverType, listOf(receiverType) + context.types)
    }
    requireHandler(operation, handlerType)
    if (decides) {
        requireDecisionArity(operation, handlerType)
        // The decision can return from the whole method, so every selected
        // site must be safe to short-circuit.
        requireShortCircuitSafe(target, operation, selected)
    }
    verifyContextAt(model, target, operation, context, selected)
    val operandTypes = invocationOperandTypes(operation.anchor)
    return transformMethod(model, target, CodeTransform.ofStateful {
        object : CodeTransform {
            private var ordinal = 0
            private var site = 0

            override fun accept(builder: CodeBuilder, element: CodeElement) {
                val current = if (element is Instruction) ordinal++ else -1
                if (element is InvokeInstruction && current in selected) {
                    val saved = spillOperands(builder, operandTypes)
                    // Receiver is operand slot 0 for every instance invoke.
                    load(builder, receiverType, saved[0])
                    if (decides) {
                        emitModifyDecision(
                            builder, operation, context, receiverType,
                            operation.target.methodType.returnType(),
                            handlerType, site++,
                        )
                    } else {
                        loadContext(builder, context)
                        builder.invokedynamic(
                            receiverSite(operation, handlerType, site++)
                        )
                    }
                    store(builder, receiverType, saved[0])
                    reloadOperands(builder, operandTypes, saved)
                    builder.with(element)
                } else {
                    builder.with(element)
                }
            }
        }
    })
}

/**
 * `modify-new-expression` substitutes the value produced by a matched
 * constructor expression; the value type is the constructed class.
 */
fun lowerModifyNewExpression(
    model: ClassModel,
    target: MethodModel,
    operation: PatchOperation.ModifyNewResult,
    selected: Set<Int>,
): ByteArray {
    // Resolve the new/constructor clusters of the selected sites first.
    resolveNewClusters(target, operation.anchor, operation.operationId, selected)
    // The constructed class's descriptor is used as the substituted value type.
    return lowerModifyExpression(
        model, target, operation, ClassDesc.of(operation.anchor.ownerBinaryName),
        selected,
    )
}

/**
 * Shared lowering for value-substitution modifies: after each selected
 * instruction, pass its value through the handler and push the replacement.
 */
fun lowerModifyExpression(
    model: ClassModel,
    target: MethodModel,
    operation: PatchOperation,
    valueType: ClassDesc,
    selected: Set<Int>,
): ByteArray {
    val context = resolveContext(
        target,
        operation,
        declaredModifyContext(operation),
        operation.target.ownerBinaryName,
        operation.target.methodType,
    )
    val decides = declaredModifyDecides(operation)
    val handlerType = if (decides) {
        MethodTypeDesc.of(ConstantDescs.CD_Object, listOf(valueType) + context.types)
    } else {
        MethodTypeDesc.of(valueType, listOf(valueType) + context.types)
    }
    requireHandler(operation, handlerType)
    if (decides) {
        requireDecisionArity(operation, handlerType)
        // The decision can return from the whole method, so every selected
        // site must be safe to short-circuit.
        requireShortCircuitSafe(target, operation, selected)
    }
    verifyContextAt(model, target, operation, context, selected)
    return transformMethod(model, target, CodeTransform.ofStateful {
        object : CodeTransform {
            private var ordinal = 0
            private var site = 0

            override fun accept(builder: CodeBuilder, element: CodeElement) {
                val current = if (element is Instruction) ordinal++ else -1
                // The anchored instruction has already produced its raw value.
                builder.with(element)
                // The handler runs only after the anchored instruction, consuming the value it
                // just pushed and leaving the replacement in its place.
                if (current in selected) {
                    if (decides) {
                        emitModifyDecision(
                            builder, operation, context, valueType,
                            operation.target.methodType.returnType(),
                            handlerType, site++,
                        )
                    } else {
                        loadContext(builder, context)
                        builder.invokedynamic(
                            identitySite(operation, handlerType, site++)
                        )
                    }
                }
            }
        }
    })
}

/** `modify-return` passes the value of each selected return through the
 * handler before it returns; constructors are rejected. */
fun lowerModifyReturn(
    model: ClassModel,
    target: MethodModel,
    operation: PatchOperation.ModifyReturn,
): ByteArray {
    // Constructors are rejected before any resolution or verification work is done.
    if (target.methodName().equalsString("<init>")) {
        throw failure(
            PatchTransformException.Code.UNSUPPORTED_OPERATION,
            operation.operationId,
            "Constructor return modification is forbidden",
        )
    }
    val returnType = operation.target.methodType.returnType()
    val context = resolveContext(
        target,
        operation,
        operation.context,
        operation.target.ownerBinaryName,
        operation.target.methodType,
    )
    val decides = operation.decides
    val handlerType = if (decides) {
        MethodTypeDesc.of(ConstantDescs.CD_Object, listOf(returnType) + context.types)
    } else {
        MethodTypeDesc.of(returnType, listOf(returnType) + context.types)
    }
    requireHandler(operation, handlerType)
    // A tail modify rewrites a single return. Otherwise every reachable return is rewritten.
    val selected = if (operation.tail) {
        setOf(tailReturnOrdinal(target, operation))
    } else {
        reachableReturnOrdinals(target, operation.operationId)
    }
    if (selected.isEmpty()) {
        throw anchorFailure(
            operation,
            "normal return",
            1,
            invocationCount = 0,
        )
    }
    if (decides) {
        requireDecisionArity(operation, handlerType)
        // The decision can return from the whole method, so every selected
        // site must be safe to short-circuit.
        requireShortCircuitSafe(target, operation, selected)
    }
    verifyContextAt(model, target, operation, context, selected)
    return transformMethod(model, target, CodeTransform.ofStateful {
        object : CodeTransform {
            private var ordinal = 0
            private var site = 0

            override fun accept(builder: CodeBuilder, element: CodeElement) {
                val current = if (element is Instruction) ordinal++ else -1
                // The site is emitted before the return instruction, so the return consumes the
                // replacement. On a short-circuit the method returns earlier with the
                // `MethodReturn` value, and this return instruction is skipped.
                if (element is ReturnInstruction && current in selected) {
                    if (decides) {
                        emitModifyDecision(
                            builder, operation, context, returnType, returnType,
                            handlerType, site++,
                        )
                    } else {
                        loadContext(builder, context)
                        builder.invokedynamic(
                            identitySite(operation, handlerType, site++)
                        )
                    }
                }
                builder.with(element)
            }
        }
    })
}
