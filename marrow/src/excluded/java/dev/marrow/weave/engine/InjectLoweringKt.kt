/*
 * Rewrites one method's bytecode with the java.lang.classfile API so that it calls injected
 * handlers, and returns the new class bytes from transformMethod. lowerInject sets up share slots
 * when needed, then dispatches on the anchor kind to a lowering function. Each lowering builds the
 * handler's MethodTypeDesc, checks it with requireHandler, and passes a CodeTransform that emits
 * invokedynamic sites numbered by a per-transform siteIndex. Transforms count only real
 * Instruction elements as ordinals, so they line up with the selection and reachability helpers.
 * Decision variants compare the handler result by reference with BOOTSTRAP_OWNER.CONTINUE, and
 * either keep the original flow or return an unboxed value.
 */
package dev.marrow.weave.engine

import dev.marrow.weave.PatchOperation
import dev.marrow.weave.PatchOperation.InjectAnchor
import dev.marrow.weave.PatchOperation.Timing
import java.lang.classfile.ClassModel
import java.lang.classfile.CodeBuilder
import java.lang.classfile.CodeElement
import java.lang.classfile.CodeTransform
import java.lang.classfile.Instruction
import java.lang.classfile.Label
import java.lang.classfile.MethodModel
import java.lang.classfile.instruction.FieldInstruction
import java.lang.classfile.instruction.InvokeInstruction
import java.lang.classfile.instruction.ReturnInstruction
import java.lang.constant.ClassDesc
import java.lang.constant.ConstantDescs.CD_Object
import java.lang.constant.ConstantDescs.CD_Throwable
import java.lang.constant.ConstantDescs.CD_void
import java.lang.constant.MethodTypeDesc

/**
 * Entry point for inject lowering. With shares, ShareSlots.prepare may reshape the method, so
 * ordinals from the caller's selection no longer fit. The selection is therefore rebuilt against
 * prepared.target, and checkNotNull fails if it cannot be resolved. Without shares, the caller's
 * model, target and selection are used unchanged.
 */
fun lowerInject(
    model: ClassModel,
    target: MethodModel,
    operation: PatchOperation.Inject,
    initializedThisBoundaryOrdinals: List<Int>,
    selection: () -> Set<Int>,
): ByteArray {
    if (operation.shares.isNotEmpty()) {
        // The prepared model and target replace the originals for the rest of this path, and
        // emitting wraps the lowering keyed by the prepared method's key.
        val prepared = ShareSlots.prepare(model, target, operation)
        return ShareSlots.emitting(operation, prepared.target.methodKey()) {
            lowerInjectAnchored(
                model = prepared.model,
                target = prepared.target,
                operation = operation,
                initializedThisBoundaryOrdinals = initializedThisBoundaryOrdinals,
                selection = { checkNotNull(resolveAnchorSelection(prepared.target, operation)) },
            )
        }
    }
    return lowerInjectAnchored(model, target, operation, initializedThisBoundaryOrdinals, selection)
}

private fun lowerInjectAnchored(
    model: ClassModel,
    target: MethodModel,
    operation: PatchOperation.Inject,
    initializedThisBoundaryOrdinals: List<Int>,
    selection: () -> Set<Int>,
): ByteArray {
    // Captured locals are resolved once, before dispatch, and are passed to every lowering that
    // loads or writes them back.
    val captured = resolveInjectLocals(model, target, operation, selection)
    // Invoke and Field anchors with a non-zero by are turned into after-predecessor emissions by
    // shiftedEmission. InvokeAssign emits after its selected sites, and Constant and Intrinsic
    // emit before theirs.
    return when (val anchor = operation.anchor) {
        is InjectAnchor.MethodEntry -> {
            if (operation.decides) lowerEntryDecide(model, target, operation, captured)
            else lowerEntryObserve(model, target, operation, captured)
        }
        is InjectAnchor.InitializedThis -> {
            // The initialized-this handler takes only the owner instance, (Owner)V, with no
            // context, captures or shares.
            val handlerType = MethodTypeDesc.of(CD_void, ClassDesc.of(operation.target.ownerBinaryName))
            requireHandler(operation, handlerType)
            lowerInitializedThis(model, target, operation, handlerType, initializedThisBoundaryOrdinals)
        }
        is InjectAnchor.NormalReturn -> {
            // A deciding return hook may replace the returned value. A non-deciding one only
            // observes it at every reachable return.
            if (operation.decides) lowerReturnDecide(model, target, operation, captured)
            else lowerNormalReturnInject(model, target, operation, captured, tailOnly = false)
        }
        is InjectAnchor.TailReturn -> lowerNormalReturnInject(model, target, operation, captured, tailOnly = true)
        is InjectAnchor.ExceptionalExit -> lowerExceptionalExit(model, target, operation)
        is InjectAnchor.Invoke ->
            if (anchor.by != 0) shiftedEmission(target, operation, selection(), anchor.by).let { shifted ->
                lowerShiftedObserve(model, target, operation, shifted.afterInstructionOrdinals, captured, emitAfter = true, emitAtStart = shifted.atStart)
            }
            else lowerInvokeInject(model, target, operation, anchor, selection(), captured)
        is InjectAnchor.Field ->
            if (anchor.by != 0) shiftedEmission(target, operation, selection(), anchor.by).let { shifted ->
                lowerShiftedObserve(model, target, operation, shifted.afterInstructionOrdinals, captured, emitAfter = true, emitAtStart = shifted.atStart)
            }
            else lowerFieldInject(model, target, operation, anchor, selection(), captured)
        is InjectAnchor.InvokeAssign -> lowerShiftedObserve(model, target, operation, selection(), captured, emitAfter = true)
        is InjectAnchor.Constant, is InjectAnchor.Intrinsic -> lowerShiftedObserve(model, target, operation, selection(), captured)
    }
}

/** Resolves `Shift.BY` over the sites already chosen by `at`, erasing pseudo-ops. */
internal fun shiftedPositions(
    target: MethodModel,
    operation: PatchOperation,
    selected: Set<Int>,
    by: Int,
): Set<Int> {
    // A zero shift returns the selection untouched, so none of the checks below run for it.
    if (by == 0) return selected
    val code = target.code().orElseThrow()
    val elements = code.elementList()
    // Ordinals run from 0 to count-1 over real instructions only; labels and other pseudo-elements
    // are not counted.
    val count = elements.count { it is Instruction }
    val reachable = reachableOrdinals(code, elements, operation.operationId)
    val positions = LinkedHashSet<Int>()
    // Sites are walked in ascending order, so positions enters the LinkedHashSet in ascending site
    // order. For example, sites {3,7} with by=-2 give {1,5}.
    for (site in selected.sorted()) {
        val position = site + by
        if (position !in 0 until count) {
            throw failure(PatchTransformException.Code.UNSUPPORTED_OPERATION, operation.operationId,
                "Shift.BY $by steps outside the method from site $site")
        }
        // Every crossed real instruction must be CFG-reachable; dead bytecode has no execution.
        val step = if (by > 0) 1 else -1
        // Checks every instruction between the site (exclusive) and the position (inclusive). From
        // site 3 with by=-2, ordinals 2 and 1 must both be reachable; the site itself is not
        // checked here.
        var cursor = site
        while (cursor != position) {
            cursor += step
            if (cursor !in reachable) {
                throw failure(PatchTransformException.Code.UNSUPPORTED_OPERATION, operation.operationId,
                    "Shift.BY walk from site $site crosses unreachable instruction $cursor")
            }
        }
        if (!positions.add(position)) {
            throw failure(PatchTransformException.Code.UNSUPPORTED_OPERATION, operation.operationId,
                "Shift.BY positions collide across the anchor's sites")
        }
    }
    return positions
}

/** The shifted positions lowered to concrete emission sites: `before N` ≡ `after N-1`. */
internal fun shiftedEmission(
    target: MethodModel,
    operation: PatchOperation,
    selected: Set<Int>,
    by: Int,
): ShiftedEmission {
    // Positions are already bounded, reachability-checked and distinct when they arrive here.
    val positions = shiftedPositions(target, operation, selected, by)
    // The index into this list equals the instruction ordinal used by shiftedPositions.
    val instructions = target.code().orElseThrow().elementList().filterIsInstance<Instruction>()
    var atStart = false
    val predecessors = LinkedHashSet<Int>()
    for (position in positions.sorted()) {
        // Position 0 has no predecessor instruction, so it is reported through atStart instead of
        // a predecessor ordinal.
        if (position == 0) {
            atStart = true
            continue
        }
        // Emission after the predecessor preserves `before N` only if the authored
        // predecessor provably falls through.
        val predecessor = position - 1
        // The hook is emitted right after the predecessor instruction, before any label that
        // precedes instruction N. Only the fall-through edge from the predecessor runs it, so that
        // edge must exist. Example: positions {0,4} give atStart=true and predecessors {3}.
        if (!instructions[predecessor].hasNormalFallthrough()) {
            throw failure(PatchTransformException.Code.UNSUPPORTED_OPERATION, operation.operationId,
                "Shift.BY $by reaches instruction $position without an authored fall-through edge from instruction $predecessor")
        }
        predecessors += predecessor
    }
    // The predecessor set is copied into an unmodifiable set.
    return ShiftedEmission(atStart, java.util.Set.copyOf(predecessors))
}

/**
 * Emits a void observer call at chosen instruction ordinals. It passes captured locals and shares
 * but no context or stack values. With emitAfter the call follows the instruction; otherwise it
 * precedes it. emitAtStart adds a call before the first element for a shift that lands on position
 * 0.
 */
private fun lowerShiftedObserve(
    model: ClassModel,
    target: MethodModel,
    operation: PatchOperation.Inject,
    positions: Set<Int>,
    captured: List<LocalFrames.ResolvedLocal>,
    emitAfter: Boolean = false,
    emitAtStart: Boolean = false,
): ByteArray {
    val captureTypes = operation.locals.map { it.parameterType() }
    // The handler signature is (captures..., shares...)V, and requireHandler checks the operation
    // against it.
    val handlerType = MethodTypeDesc.of(CD_void, captureTypes + shareTypes(operation))
    requireHandler(operation, handlerType)
    // ofStateful gives each transform application fresh counters, so ordinals and site indices
    // restart at 0 for every pass.
    val adapter = CodeTransform.ofStateful { object : CodeTransform {
        var instructionOrdinal = 0
        var siteIndex = 0

        /**
         * loadCaptured pushes captured values and returns temps that writeCaptured uses after the
         * call to store possibly updated values back into their locals.
         */
        private fun emit(builder: CodeBuilder) {
            val temps = loadCaptured(builder, operation, captured)
            ShareSlots.loadShares(builder)
            // siteIndex advances per emission, so each injected site gets its own index in the
            // order it is emitted.
            builder.invokedynamic(noopSite(operation, handlerType, siteIndex++))
            writeCaptured(builder, operation, captured, temps)
        }

        override fun atStart(builder: CodeBuilder) {
            // Position 0 has no predecessor, so its emission goes before the first instruction.
            if (emitAtStart) emit(builder)
        }

        override fun accept(builder: CodeBuilder, element: CodeElement) {
            // Pseudo-elements get -1, which no selected position can equal, so calls attach only
            // to real instructions.
            val ordinal = if (element is Instruction) instructionOrdinal++ else -1
            if (emitAfter) builder.with(element)
            if (ordinal in positions) emit(builder)
            if (!emitAfter) builder.with(element)
        }
    } }
    return transformMethod(model, target, adapter)
}

/**
 * Replaces a method's behaviour through a decision handler called at entry with the resolved
 * context. The handler returns Object. CONTINUE runs the original body; any other value is
 * returned as the method's result.
 */
fun lowerOverwrite(
    model: ClassModel,
    target: MethodModel,
    operation: PatchOperation.Overwrite,
): ByteArray {
    val returnType = operation.target.methodType.returnType()
    val context = resolveContext(
        target,
        operation,
        operation.context,
        operation.target.ownerBinaryName,
        operation.target.methodType,
    )
    val contextTypes = context.types
    val handlerType = MethodTypeDesc.of(CD_Object, contextTypes)
    requireHandler(operation, handlerType)
    // Overwrite handlers must return Object to carry a decision, and requireDecisionArity checks
    // this on top of the basic handler match.
    requireDecisionArity(operation, handlerType)

    val adapter = object : CodeTransform {
        override fun atStart(builder: CodeBuilder) {
            val continueBody = builder.newLabel()
            loadContext(builder, context)
            // Stack trace: [r] after the call; dup gives [r,r]; getstatic gives [r,r,CONTINUE].
            // if_acmpeq pops two and leaves [r], jumping when r is the CONTINUE instance itself.
            builder.invokedynamic(decisionSite(operation, handlerType, 0))
                .dup()
                .getstatic(BOOTSTRAP_OWNER, "CONTINUE", CD_Object)
                .if_acmpeq(continueBody)
            // Reached only when r is not CONTINUE: the remaining r becomes the method's return
            // value.
            emitDecisionReturn(builder, returnType)
            // At continueBody the leftover r is popped, leaving an empty stack before the original
            // first instruction.
            builder.labelBinding(continueBody).pop()
        }

        override fun accept(builder: CodeBuilder, element: CodeElement) {
            builder.with(element)
        }
    }
    return transformMethod(model, target, adapter)
}

/**
 * Calls a void handler once at the entry point with context values, then captured locals, then
 * shares, in that order, matching parameterTypes.
 */
private fun lowerEntryObserve(
    model: ClassModel,
    target: MethodModel,
    operation: PatchOperation.Inject,
    captured: List<LocalFrames.ResolvedLocal>,
): ByteArray {
    val context = resolveContext(
        target,
        operation,
        operation.context,
        operation.target.ownerBinaryName,
        operation.target.methodType,
    )
    val contextTypes = context.types
    val parameterTypes = contextTypes + operation.locals.map { it.parameterType() } + shareTypes(operation)
    val handlerType = MethodTypeDesc.of(CD_void, parameterTypes)
    requireHandler(operation, handlerType)

    fun emit(builder: CodeBuilder) {
        loadContext(builder, context)
        val temps = loadCaptured(builder, operation, captured)
        ShareSlots.loadShares(builder)
        builder.invokedynamic(noopSite(operation, handlerType, 0))
        writeCaptured(builder, operation, captured, temps)
    }

    // entryTransform chooses whether the call goes at the very start or after a later instruction.
    return transformMethod(model, target, entryTransform(operation, target, ::emit))
}

/** Emits at method start, or after the instruction preceding the entry emission ordinal. */
internal fun entryTransform(
    operation: PatchOperation,
    target: MethodModel,
    emitCall: (CodeBuilder) -> Unit,
): CodeTransform {
    // The emission ordinal comes from ShareSlots for this method key. Zero means before the first
    // instruction.
    val emission = ShareSlots.entryEmissionOrdinal(target.methodKey(), target)
    if (emission == 0) {
        return object : CodeTransform {
            override fun atStart(builder: CodeBuilder) { emitCall(builder) }
            override fun accept(builder: CodeBuilder, element: CodeElement) { builder.with(element) }
        }
    }
    // A non-zero emission puts the call after instruction emission-1. For emission 3, it goes
    // right after instruction ordinal 2.
    return CodeTransform.ofStateful { object : CodeTransform {
        var instructionOrdinal = 0
        var injected = false
        override fun accept(builder: CodeBuilder, element: CodeElement) {
            builder.with(element)
            if (element is Instruction) {
                // The injected flag records that the emission point was met. Only one instruction
                // can equal emission-1, so the call is emitted at most once.
                if (instructionOrdinal == emission - 1) { injected = true; emitCall(builder) }
                instructionOrdinal++
            }
        }
        override fun atEnd(builder: CodeBuilder) {
            // If the method has fewer instructions than the emission point needs, the transform
            // fails at the end instead of dropping the call.
            if (!injected) error("entry emission point $emission was never reached for ${operation.operationId}")
        }
    } }
}

/**
 * Entry hook that may short-circuit the method. The handler returns Object, and CONTINUE falls
 * into the original body. Any other result is unboxed and returned, or, for void methods, popped
 * before a plain return.
 */
private fun lowerEntryDecide(
    model: ClassModel,
    target: MethodModel,
    operation: PatchOperation.Inject,
    captured: List<LocalFrames.ResolvedLocal>,
): ByteArray {
    val returnType = operation.target.methodType.returnType()
    val context = resolveContext(
        target,
        operation,
        operation.context,
        operation.target.ownerBinaryName,
        operation.target.methodType,
    )
    val contextTypes = context.types
    val parameterTypes = contextTypes + operation.locals.map { it.parameterType() } + shareTypes(operation)
    val handlerType = MethodTypeDesc.of(CD_Object, parameterTypes)
    requireHandler(operation, handlerType)
    requireDecisionArity(operation, handlerType)

    // writeCaptured runs before the CONTINUE test, so captured locals are written back on both the
    // continue and the early-return path.
    val adapter = entryTransform(operation, target, emitCall = { builder ->
        val continueBody = builder.newLabel()
        loadContext(builder, context)
        val temps = loadCaptured(builder, operation, captured)
        ShareSlots.loadShares(builder)
        builder.invokedynamic(decisionSite(operation, handlerType, 0))
        writeCaptured(builder, operation, captured, temps)
        builder.dup()
            .getstatic(BOOTSTRAP_OWNER, "CONTINUE", CD_Object)
            .if_acmpeq(continueBody)
        emitDecisionReturn(builder, returnType)
        builder.labelBinding(continueBody).pop()
    })
    return transformMethod(model, target, adapter)
}

/**
 * Lets a handler replace the value at each reachable normal return. The handler takes
 * (returnValue, context..., locals..., shares...) and returns Object. CONTINUE keeps the original
 * value; any other result is unboxed to the return type and returned instead.
 */
private fun lowerReturnDecide(
    model: ClassModel,
    target: MethodModel,
    operation: PatchOperation.Inject,
    captured: List<LocalFrames.ResolvedLocal>,
): ByteArray {
    val returnType = operation.target.methodType.returnType()
    // A void return has no value to replace, so it is refused here as well.
    if (returnType == CD_void) error("void return decisions are rejected at the model boundary")
    val context = resolveContext(
        target, operation, operation.context,
        operation.target.ownerBinaryName, operation.target.methodType,
    )
    val parameterTypes = listOf(returnType) + context.types +
        operation.locals.map { it.parameterType() } + shareTypes(operation)
    val handlerType = MethodTypeDesc.of(CD_Object, parameterTypes)
    requireHandler(operation, handlerType)
    requireDecisionArity(operation, handlerType)
    val returns = reachableReturnOrdinals(target, operation.operationId)
        .ifEmpty { throw anchorFailure(operation, "normal return", expected = 1, found = 0) }
    // Context values must be loadable at each return ordinal that will be rewritten.
    verifyContextAt(model, target, operation, context, returns)
    // With nothing extra to load, the value can be juggled on the operand stack without allocating
    // a local.
    val plain = context.isEmpty() && captured.isEmpty() && operation.shares.isEmpty()

    val adapter = CodeTransform.ofStateful { object : CodeTransform {
        var instructionOrdinal = 0
        var siteIndex = 0

        override fun accept(builder: CodeBuilder, element: CodeElement) {
            val ordinal = if (element is Instruction) instructionOrdinal++ else -1
            if (element !is ReturnInstruction || ordinal !in returns) {
                builder.with(element)
                return
            }
            if (plain) {
                // Keep the original value below the decision; replace it when the handler decides.
                val returnWidth = returnType.descriptorString()
                // long and double take two stack slots, so they need dup2/dup_x2/pop2 instead of
                // the one-slot forms.
                val wide = returnWidth == "J" || returnWidth == "D"
                val keep = builder.newLabel()
                val outward = builder.newLabel()
                if (wide) builder.dup2() else builder.dup()
                // Stack [v,v] becomes [v,r] after the call, then [v,r,r,C]; if_acmpeq leaves
                // [v,r].
                builder.invokedynamic(decisionSite(operation, handlerType, siteIndex++))
                    .dup()
                    .getstatic(BOOTSTRAP_OWNER, "CONTINUE", CD_Object)
                    .if_acmpeq(keep)
                // Replaces v with r. One slot: swap/pop turns [v,r] into [r]. Two slots: dup_x2
                // gives [r,v,r], pop gives [r,v], pop2 gives [r].
                if (wide) builder.dup_x2().pop().pop2() else builder.swap().pop()
                emitDecisionUnbox(builder, returnType)
                builder.goto_(outward)
                    .labelBinding(keep).pop()
                    .labelBinding(outward).with(element)
                return
            }
            // Store the outgoing value, call, and reload unchanged on Continue.
            val returnKind = loadableKind(returnType)
            val local = EngineLocalProvenance.allocate(builder, returnKind)
            val keep = builder.newLabel()
            val outward = builder.newLabel()
            // The value is stored and reloaded so one copy is the handler's first argument and the
            // local keeps the original for the CONTINUE path.
            builder.storeLocal(returnKind, local).loadLocal(returnKind, local)
            loadContext(builder, context)
            val temps = loadCaptured(builder, operation, captured)
            ShareSlots.loadShares(builder)
            builder.invokedynamic(decisionSite(operation, handlerType, siteIndex++))
            writeCaptured(builder, operation, captured, temps)
            builder.dup().getstatic(BOOTSTRAP_OWNER, "CONTINUE", CD_Object).if_acmpeq(keep)
            emitDecisionUnbox(builder, returnType)
            // On CONTINUE, r is popped and the stored original reloaded. Otherwise the unboxed
            // replacement is returned.
            builder.goto_(outward).labelBinding(keep).pop().loadLocal(returnKind, local)
                .labelBinding(outward).with(element)
        }
    } }
    return transformMethod(model, target, adapter)
}

/**
 * Calls a (Owner)V handler with this once the constructor's this is initialized, immediately after
 * the single boundary instruction whose ordinal the caller supplies.
 */
private fun lowerInitializedThis(
    model: ClassModel,
    target: MethodModel,
    operation: PatchOperation.Inject,
    handlerType: MethodTypeDesc,
    initializedThisBoundaryOrdinals: List<Int>,
): ByteArray {
    if (!target.methodName().equalsString("<init>")) {
        throw failure(
            PatchTransformException.Code.UNSUPPORTED_OPERATION,
            operation.operationId,
            "initialized-this is valid only for constructors",
        )
    }
    // Only the presence of a superclass is checked; its value is not used.
    model.superclass().orElseThrow {
        failure(
            PatchTransformException.Code.UNSUPPORTED_OPERATION,
            operation.operationId,
            "Constructor owner has no superclass",
        )
    }
    // Exactly one boundary is required; zero or several fail as an anchor-cardinality mismatch.
    if (initializedThisBoundaryOrdinals.size != 1) {
        throw failure(
            PatchTransformException.Code.ANCHOR_CARDINALITY_MISMATCH,
            operation.operationId,
            "initialized-this expected exactly 1 match, found ${initializedThisBoundaryOrdinals.size}",
        )
    }
    val boundaryOrdinal = initializedThisBoundaryOrdinals.single()

    val adapter = CodeTransform.ofStateful { object : CodeTransform {
        var injected = false
        var instructionOrdinal = 0
        override fun accept(builder: CodeBuilder, element: CodeElement) {
            builder.with(element)
            // The call follows the boundary instruction, because this may be passed only once it
            // is initialized.
            if (!injected && element is Instruction && instructionOrdinal == boundaryOrdinal) {
                builder.aload(0)
                builder.invokedynamic(noopSite(operation, handlerType, 0))
                injected = true
            }
            if (element is Instruction) instructionOrdinal += 1
        }
        override fun atEnd(builder: CodeBuilder) {
            // Fails if the boundary ordinal was never met, for example when it is at or beyond the
            // instruction count.
            if (!injected) error("initialized-this boundary disappeared")
        }
    } }
    return transformMethod(model, target, adapter)
}

/** The last reachable normal return of [target]. */
internal fun tailReturnOrdinal(target: MethodModel, operation: PatchOperation): Int {
    val returns = reachableReturnOrdinals(target, operation.operationId)
    if (returns.isEmpty()) throw anchorFailure(operation, "tail return", expected = 1, found = 0)
    // The highest ordinal is the return that comes last in instruction order: returns {5,12,20}
    // give 20.
    return returns.max()
}

/**
 * Calls a void observer before each chosen normal return, either every reachable one or only the
 * last one when tailOnly. The handler gets the return value first for non-void methods, then
 * context, locals and shares.
 */
private fun lowerNormalReturnInject(
    model: ClassModel,
    target: MethodModel,
    operation: PatchOperation.Inject,
    captured: List<LocalFrames.ResolvedLocal>,
    tailOnly: Boolean,
): ByteArray {
    val returnType = operation.target.methodType.returnType()
    val context = resolveContext(
        target,
        operation,
        operation.context,
        operation.target.ownerBinaryName,
        operation.target.methodType,
    )
    val contextTypes = context.types
    val parameterTypes = buildList {
        if (returnType != CD_void) add(returnType)
        addAll(contextTypes)
        addAll(operation.locals.map { it.parameterType() })
        addAll(shareTypes(operation))
    }
    val handlerType = MethodTypeDesc.of(CD_void, parameterTypes)
    requireHandler(operation, handlerType)

    // tailReturnOrdinal throws when there is no reachable return; the general path is checked on
    // the next line.
    val returns = if (tailOnly) setOf(tailReturnOrdinal(target, operation)) else reachableReturnOrdinals(target, operation.operationId)
    if (returns.isEmpty()) throw anchorFailure(operation, "normal return", expected = 1, found = 0)
    // The context must resolve at every selected return.
    verifyContextAt(model, target, operation, context, returns)

    val adapter = CodeTransform.ofStateful { object : CodeTransform {
        var instructionOrdinal = 0
        var siteIndex = 0
        override fun accept(builder: CodeBuilder, element: CodeElement) {
            val ordinal = if (element is Instruction) instructionOrdinal++ else -1
            if (element is ReturnInstruction && ordinal in returns) {
                // Void returns have nothing on the stack, so the call takes only context, captures
                // and shares.
                if (returnType == CD_void) {
                    loadContext(builder, context)
                    val temps = loadCaptured(builder, operation, captured)
                    ShareSlots.loadShares(builder)
                    builder.invokedynamic(noopSite(operation, handlerType, siteIndex++))
                    writeCaptured(builder, operation, captured, temps)
                } else if (context.isEmpty() && captured.isEmpty() && operation.shares.isEmpty()) {
                    // With only the value to pass, duplicateForObservation copies it and the call
                    // consumes the copy, leaving the original for the return.
                    duplicateForObservation(builder, returnType)
                    builder.invokedynamic(noopSite(operation, handlerType, siteIndex++))
                } else {
                    val returnKind = loadableKind(returnType)
                    val local = EngineLocalProvenance.allocate(builder, returnKind)
                    // Store and reload put the value first on the stack ahead of the other
                    // arguments. The final loadLocal restores it for the return.
                    builder.storeLocal(returnKind, local).loadLocal(returnKind, local)
                    loadContext(builder, context)
                    val temps = loadCaptured(builder, operation, captured)
                    ShareSlots.loadShares(builder)
                    builder.invokedynamic(noopSite(operation, handlerType, siteIndex++))
                    writeCaptured(builder, operation, captured, temps)
                    builder.loadLocal(returnKind, local)
                }
            }
            builder.with(element)
        }
    } }
    return transformMethod(model, target, adapter)
}

/**
 * Runs a (Throwable)V handler on any exception leaving the method, then rethrows the same
 * exception.
 */
private fun lowerExceptionalExit(
    model: ClassModel,
    target: MethodModel,
    operation: PatchOperation.Inject,
): ByteArray {
    // Constructors are refused for this anchor.
    if (target.methodName().equalsString("<init>")) {
        throw failure(
            PatchTransformException.Code.UNSUPPORTED_OPERATION,
            operation.operationId,
            "Constructor exceptional-exit injection is forbidden",
        )
    }
    val handlerType = MethodTypeDesc.of(CD_void, CD_Throwable)
    requireHandler(operation, handlerType)

    val adapter = CodeTransform.ofStateful { object : CodeTransform {
        lateinit var start: Label
        lateinit var end: Label
        lateinit var handler: Label

        override fun atStart(builder: CodeBuilder) {
            start = builder.newLabel()
            end = builder.newLabel()
            handler = builder.newLabel()
            // start is bound before the first original element, so the protected range covers the
            // whole original body.
            builder.labelBinding(start)
        }

        override fun accept(builder: CodeBuilder, element: CodeElement) {
            builder.with(element)
        }

        override fun atEnd(builder: CodeBuilder) {
            builder.labelBinding(end)
            // handler is bound right after end, so the handler code lies outside its own
            // [start,end) range and cannot catch its own rethrow.
            builder.labelBinding(handler)
                .dup()
                .invokedynamic(noopSite(operation, handlerType, 0))
                .athrow()
            // This catch-all entry is added after the original exception entries passed through
            // accept, so those handlers are matched first.
            builder.exceptionCatchAll(start, end, handler)
        }
    } }
    return transformMethod(model, target, adapter)
}

/**
 * Observes chosen invoke instructions. BEFORE passes the invocation operands, captures and shares.
 * AFTER passes the result (if non-void), captures and shares. Selected ordinals that are not
 * invoke instructions pass through unchanged.
 */
private fun lowerInvokeInject(
    model: ClassModel,
    target: MethodModel,
    operation: PatchOperation.Inject,
    anchor: InjectAnchor.Invoke,
    selected: Set<Int>,
    captured: List<LocalFrames.ResolvedLocal>,
): ByteArray {
    // invocationOperandTypes gives the operand types expected on the stack before the invoke, and
    // these become the handler's leading BEFORE parameters.
    val operands = invocationOperandTypes(anchor.invocation)
    val captureTypes = operation.locals.map { it.parameterType() }
    val handlerType = if (anchor.timing == Timing.BEFORE) {
        MethodTypeDesc.of(CD_void, operands + captureTypes + shareTypes(operation))
    } else {
        val result = anchor.invocation.methodType.returnType()
        if (result == CD_void) MethodTypeDesc.of(CD_void, captureTypes + shareTypes(operation))
        else MethodTypeDesc.of(CD_void, listOf(result) + captureTypes + shareTypes(operation))
    }
    requireHandler(operation, handlerType)

    val adapter = CodeTransform.ofStateful { object : CodeTransform {
        var instructionOrdinal = 0
        var siteIndex = 0
        override fun accept(builder: CodeBuilder, element: CodeElement) {
            val ordinal = if (element is Instruction) instructionOrdinal++ else -1
            if (element !is InvokeInstruction || ordinal !in selected) {
                builder.with(element)
                return
            }
            // One index per matched site, shared by the BEFORE and AFTER branches.
            val index = siteIndex++
            if (anchor.timing == Timing.BEFORE) {
                // Operands are spilled to locals, reloaded as handler arguments, and then reloaded
                // again so the original invoke still finds its full stack.
                val locals = spillOperands(builder, operands)
                reloadOperands(builder, operands, locals)
                val temps = loadCaptured(builder, operation, captured)
                ShareSlots.loadShares(builder)
                builder.invokedynamic(noopSite(operation, handlerType, index))
                writeCaptured(builder, operation, captured, temps)
                reloadOperands(builder, operands, locals)
                builder.with(element)
            } else {
                builder.with(element)
                val result = anchor.invocation.methodType.returnType()
                if (result == CD_void) {
                    val temps = loadCaptured(builder, operation, captured)
                    ShareSlots.loadShares(builder)
                    builder.invokedynamic(noopSite(operation, handlerType, index))
                    writeCaptured(builder, operation, captured, temps)
                } else {
                    // Store the result, call, then reload it unchanged.
                    val resultKind = loadableKind(result)
                    val local = EngineLocalProvenance.allocate(builder, resultKind)
                    // The stored result is loaded as the handler's first argument, and the
                    // trailing loadLocal gives the code after the invoke the original value.
                    builder.storeLocal(resultKind, local).loadLocal(resultKind, local)
                    val temps = loadCaptured(builder, operation, captured)
                    ShareSlots.loadShares(builder)
                    builder.invokedynamic(noopSite(operation, handlerType, index))
                    writeCaptured(builder, operation, captured, temps)
                    builder.loadLocal(resultKind, local)
                }
            }
        }
    } }
    return transformMethod(model, target, adapter)
}

/**
 * Observes chosen field instructions in the same way as lowerInvokeInject. The operand types come
 * from fieldOperandTypes, and the AFTER value type comes from the return type of the field's
 * siteType.
 */
private fun lowerFieldInject(
    model: ClassModel,
    target: MethodModel,
    operation: PatchOperation.Inject,
    anchor: InjectAnchor.Field,
    selected: Set<Int>,
    captured: List<LocalFrames.ResolvedLocal>,
): ByteArray {
    val field = anchor.field
    val operands = fieldOperandTypes(field)
    val result = field.siteType().returnType()
    val captureTypes = operation.locals.map { it.parameterType() }
    val handlerType = if (anchor.timing == Timing.BEFORE) {
        MethodTypeDesc.of(CD_void, operands + captureTypes + shareTypes(operation))
    } else if (result == CD_void) {
        MethodTypeDesc.of(CD_void, captureTypes + shareTypes(operation))
    } else {
        MethodTypeDesc.of(CD_void, listOf(result) + captureTypes + shareTypes(operation))
    }
    requireHandler(operation, handlerType)

    val adapter = CodeTransform.ofStateful { object : CodeTransform {
        var instructionOrdinal = 0
        var siteIndex = 0
        override fun accept(builder: CodeBuilder, element: CodeElement) {
            val ordinal = if (element is Instruction) instructionOrdinal++ else -1
            if (element !is FieldInstruction || ordinal !in selected) {
                builder.with(element)
                return
            }
            val index = siteIndex++
            if (anchor.timing == Timing.BEFORE) {
                val locals = spillOperands(builder, operands)
                reloadOperands(builder, operands, locals)
                val temps = loadCaptured(builder, operation, captured)
                ShareSlots.loadShares(builder)
                builder.invokedynamic(noopSite(operation, handlerType, index))
                writeCaptured(builder, operation, captured, temps)
                reloadOperands(builder, operands, locals)
                builder.with(element)
            } else {
                builder.with(element)
                when {
                    result == CD_void -> {
                        val temps = loadCaptured(builder, operation, captured)
                        ShareSlots.loadShares(builder)
                        builder.invokedynamic(noopSite(operation, handlerType, index))
                        writeCaptured(builder, operation, captured, temps)
                    }
                    // Unlike the invoke path, a field result with no captures or shares is copied
                    // on the stack instead of being stored in a local.
                    captured.isEmpty() && operation.shares.isEmpty() -> {
                        duplicateForObservation(builder, result)
                        builder.invokedynamic(noopSite(operation, handlerType, index))
                    }
                    else -> {
                        val resultKind = loadableKind(result)
                        val local = EngineLocalProvenance.allocate(builder, resultKind)
                        builder.storeLocal(resultKind, local).loadLocal(resultKind, local)
                        val temps = loadCaptured(builder, operation, captured)
                        ShareSlots.loadShares(builder)
                        builder.invokedynamic(noopSite(operation, handlerType, index))
                        writeCaptured(builder, operation, captured, temps)
                        builder.loadLocal(resultKind, local)
                    }
                }
            }
        }
    } }
    return transformMethod(model, target, adapter)
}

/**
 * Turns a non-CONTINUE decision on the stack into a return. For void it discards the object;
 * otherwise emitDecisionUnbox converts it to returnType and returns that kind.
 */
private fun emitDecisionReturn(builder: CodeBuilder, returnType: ClassDesc) {
    if (returnType == CD_void) {
        builder.pop().return_()
    } else {
        emitDecisionUnbox(builder, returnType)
        builder.return_(loadableKind(returnType))
    }
}
