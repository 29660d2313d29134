/*
 * Maps a patch operation's anchor to the instruction ordinals it should act on within a target
 * method's code. Ordinals count only Instruction elements, so labels and other pseudo-elements
 * never shift them, and each helper rebuilds the same filtered list so ordinals agree across
 * calls. resolveAnchorSelection picks an AnchorSelector and hands it to resolveSelector, which
 * narrows matches by an optional window, the ShareSlots preamble and reachability, then enforces
 * the expected count. Reachability comes from a worklist walk over normal and exception edges
 * built by reachableOrdinals, normalSuccessors and labelIndex, and every mismatch is raised as a
 * failure rather than a partial set.
 */
package dev.marrow.weave.engine

import dev.marrow.weave.PatchOperation

import java.lang.classfile.CodeElement
import java.lang.classfile.CodeModel
import java.lang.classfile.Instruction
import java.lang.classfile.Label
import java.lang.classfile.MethodModel
import java.lang.classfile.Opcode
import java.lang.classfile.TypeKind
import java.lang.classfile.instruction.BranchInstruction
import java.lang.classfile.instruction.ConstantInstruction
import java.lang.classfile.instruction.FieldInstruction
import java.lang.classfile.instruction.InvokeInstruction
import java.lang.classfile.instruction.LabelTarget
import java.lang.classfile.instruction.LookupSwitchInstruction
import java.lang.classfile.instruction.ReturnInstruction
import java.lang.classfile.instruction.StoreInstruction
import java.lang.classfile.instruction.TableSwitchInstruction
import java.lang.classfile.instruction.TypeCheckInstruction
import java.lang.constant.ClassDesc
import java.lang.constant.DirectMethodHandleDesc
import java.lang.constant.MethodTypeDesc
import java.util.ArrayDeque
import java.util.IdentityHashMap

/**
 * Resolves a patch operation to the instruction ordinals it targets in
 * [target], or null when the operation carries no resolvable anchor.
 */
fun resolveAnchorSelection(target: MethodModel, operation: PatchOperation): Set<Int>? {
    // Each operation kind is reduced to one selector variant. Invoke-assign anchors bypass the
    // selector because their result is a store after the call, not the call itself. Operation or
    // anchor kinds not listed yield null, telling the caller there is nothing to resolve.
    val selector = when (operation) {
        is PatchOperation.Inject -> when (val anchor = operation.anchor) {
            is PatchOperation.InjectAnchor.Invoke -> AnchorSelector.OfInvoke(anchor.invocation)
            is PatchOperation.InjectAnchor.Field -> AnchorSelector.OfField(anchor.field)
            is PatchOperation.InjectAnchor.Constant -> AnchorSelector.OfConstant(anchor.constant)
            is PatchOperation.InjectAnchor.Intrinsic -> AnchorSelector.OfIntrinsic(anchor.intrinsic)
            is PatchOperation.InjectAnchor.InvokeAssign -> return resolveInvokeAssign(target, operation, anchor)
            else -> return null
        }
        is PatchOperation.ModifyInvokeResult -> AnchorSelector.OfInvoke(operation.anchor)
        is PatchOperation.ModifyFieldValue -> AnchorSelector.OfField(operation.anchor)
        is PatchOperation.ModifyNewResult -> AnchorSelector.OfNew(operation.anchor)
        is PatchOperation.ModifyArgument -> AnchorSelector.OfInvoke(operation.anchor)
        is PatchOperation.ModifyArgs -> AnchorSelector.OfInvoke(operation.anchor)
        is PatchOperation.ModifyReceiver -> AnchorSelector.OfInvoke(operation.anchor)
        is PatchOperation.ConstantRewrite -> AnchorSelector.OfConstant(operation.anchor)
        is PatchOperation.ModifyConstantValue -> AnchorSelector.OfConstant(operation.anchor)
        is PatchOperation.ModifyIntrinsicValue -> AnchorSelector.OfIntrinsic(operation.anchor)
        is PatchOperation.ModifyVariable -> when (val anchor = operation.anchor) {
            is PatchOperation.InjectAnchor.Invoke -> AnchorSelector.OfInvoke(anchor.invocation)
            is PatchOperation.InjectAnchor.Field -> AnchorSelector.OfField(anchor.field)
            is PatchOperation.InjectAnchor.Constant -> AnchorSelector.OfConstant(anchor.constant)
            is PatchOperation.InjectAnchor.Intrinsic -> AnchorSelector.OfIntrinsic(anchor.intrinsic)
            else -> return null
        }
        is PatchOperation.FieldRewrite -> AnchorSelector.OfField(operation.anchor)
        is PatchOperation.InvokeRewrite -> AnchorSelector.OfInvoke(operation.anchor)
        is PatchOperation.NewRewrite -> AnchorSelector.OfNew(operation.anchor)
        else -> return null
    }
    return resolveSelector(target, selector, operation.operationId)
}

/**
 * The single selector resolver: match the kind, confine to the optional
 * window interval, exclude the trusted preamble and any unreachable
 * instruction, then apply the expected cardinality (an explicit ordinal
 * selects one match at its index in sorted order).
 */
private fun resolveSelector(
	target: MethodModel,
	selector: AnchorSelector,
	operationId: PatchOperation.OperationId,
): Set<Int> {
	// Throws when the method has no code attribute, as with an abstract or native method.
	val code = target.code().orElseThrow()
	// Ordinals are positions in this instruction-only list, so every later index check uses the
	// same numbering as reachableOrdinals.
	val instructions = code.elementList().filterIsInstance<Instruction>()
	val reachable = reachableOrdinals(code, code.elementList(), operationId)
	// The window is resolved against the whole method before preamble exclusion, so its boundaries
	// may lie inside the preamble.
	val interval = selector.window?.let {
		resolveWindowInterval(instructions, reachable, it, operationId)
	}
	// Preamble ordinals are dropped before counting, so a match there neither satisfies nor breaks
	// the expected cardinality.
	val preamble = ShareSlots.preambleRegion(methodKey(target), target)
	val matched = instructions
		.withIndex()
		.filter { !preamble.contains(it.index) && selector.matchesAt(instructions, it.index, it.value) }
		.map { it.index }
	val matches = matched.filter { interval == null || it in interval }
	val reachableCount = matches.count { it in reachable }
	// Both counts must equal the expected cardinality. With an expectation of 2, two selected
	// matches of which one is unreachable give reachableCount 1 and fail, so an unreachable match
	// is never silently dropped or targeted.
	if (matches.size != selector.expectedCardinality || reachableCount != selector.expectedCardinality) {
		val windowDetail = selector.window?.let { " inside ${it.key()}" }.orEmpty()
		throw failure(
			PatchTransformException.Code.ANCHOR_CARDINALITY_MISMATCH,
			operationId,
			"${selector.label()} anchor ${selector.key()} expected ${selector.expectedCardinality} reachable " +
				"matches$windowDetail, found $reachableCount reachable / ${matches.size} selected " +
				"(${matched.size} total in method)",
		)
	}
	// A non-negative ordinal picks one match by ascending position: ordinal 1 over matches at 5, 9
	// and 14 yields {9}. Otherwise the whole matched set is returned.
	return if (selector.ordinal >= 0) {
		java.util.Set.of(matches.sorted()[selector.ordinal])
	} else {
		java.util.Set.copyOf(matches)
	}
}

/**
 * Single-operand conditional branches that compare an int against zero; these branches load no
 * zero constant of their own, so expandZeroConditions lets them stand in for one.
 */
val ZERO_CONDITION_OPCODES: Set<Opcode> = java.util.Set.of(
	Opcode.IFEQ,
	Opcode.IFNE,
	Opcode.IFLT,
	Opcode.IFGE,
	Opcode.IFGT,
	Opcode.IFLE,
)

fun matchesConstant(instruction: Instruction, anchor: PatchOperation.ConstantAnchor): Boolean {
	// A zero-comparison branch counts as a match before the constant kind or value is examined, so
	// with expandZeroConditions it matches even when the anchor's value is not zero.
	if (anchor.expandZeroConditions &&
		instruction is BranchInstruction &&
		instruction.opcode() in ZERO_CONDITION_OPCODES
	) {
		return true
	}
	// Values are compared as the instruction loads them, so the same int matches whether an
	// iconst, bipush, sipush or ldc produces it.
	if (instruction !is ConstantInstruction) return false
	val value = instruction.constantValue()
	return when (anchor.constantKind) {
		PatchOperation.ConstantKind.INT -> value is Int && value == anchor.value.toInt()
		PatchOperation.ConstantKind.LONG -> value is Long && value == anchor.value.toLong()
		// Floats compare by raw bits parsed from hex: "0x3f800000" parses to 1065353216, the raw
		// bits of 1.0f. Bit comparison also keeps 0.0f and -0.0f, and distinct NaN patterns,
		// apart.
		PatchOperation.ConstantKind.FLOAT_BITS ->
			value is Float && value.toRawBits() == anchor.value.removePrefix("0x").toLong(16).toInt()
		// parseUnsignedLong accepts 16-digit patterns with the sign bit set, such as the bits of a
		// negative double, which a signed parse would reject as overflowing.
		PatchOperation.ConstantKind.DOUBLE_BITS ->
			value is Double &&
				value.toRawBits() == java.lang.Long.parseUnsignedLong(anchor.value.removePrefix("0x"), 16)
		PatchOperation.ConstantKind.STRING -> value == anchor.value
		PatchOperation.ConstantKind.CLASS -> value is ClassDesc && value.descriptorString() == anchor.value
		PatchOperation.ConstantKind.METHOD_TYPE ->
			value is MethodTypeDesc && value.descriptorString() == anchor.value
		// Handles must agree on kind, owner, name and lookup descriptor. The owner compares in
		// descriptor form, so binary name a.b.C becomes La/b/C;, and a NONE handle kind never
		// matches.
		PatchOperation.ConstantKind.METHOD_HANDLE ->
			value is DirectMethodHandleDesc &&
				anchor.handleKind != PatchOperation.MethodHandleKind.NONE &&
				value.kind() == constantHandleKind(anchor) &&
				value.owner().descriptorString() == "L${anchor.ownerBinaryName.replace('.', '/')};" &&
				value.methodName() == anchor.memberName &&
				value.lookupDescriptor() == anchor.memberDescriptor
	}
}

fun matchesIntrinsic(instruction: Instruction, anchor: PatchOperation.IntrinsicAnchor): Boolean =
	when (anchor.intrinsic) {
		// The array access and jump kinds match the raw opcode byte carried by the anchor, so one
		// specific opcode must be named; the type-check kinds also require the checked type's
		// descriptor to equal anchor.typeDescriptor.
		PatchOperation.IntrinsicKind.ARRAY_GET,
		PatchOperation.IntrinsicKind.ARRAY_SET,
		PatchOperation.IntrinsicKind.JUMP,
		-> instruction.opcode().bytecode() == anchor.opcode

		PatchOperation.IntrinsicKind.ARRAY_LENGTH -> instruction.opcode() == Opcode.ARRAYLENGTH
		PatchOperation.IntrinsicKind.INSTANCEOF ->
			instruction is TypeCheckInstruction &&
				instruction.opcode() == Opcode.INSTANCEOF &&
				instruction.type().asSymbol().descriptorString() == anchor.typeDescriptor

		PatchOperation.IntrinsicKind.CAST ->
			instruction is TypeCheckInstruction &&
				instruction.opcode() == Opcode.CHECKCAST &&
				instruction.type().asSymbol().descriptorString() == anchor.typeDescriptor
	}

/**
 * INVOKE_ASSIGN: resolve the call through the ordinary invoke selector, then
 * walk forward from each site and anchor on the first store whose kind
 * matches the call's return type. The walk passes only
 * [PatchOperation.InjectAnchor.InvokeAssign.skip]ped opcodes; anything else
 * fails closed as a cardinality error.
 */
private fun resolveInvokeAssign(
	target: MethodModel,
	operation: PatchOperation,
	anchor: PatchOperation.InjectAnchor.InvokeAssign,
): Set<Int> {
	// Call sites go through the full selector rules, so a cardinality or reachability mismatch
	// among the calls fails here before any walk starts.
	val callSites = resolveSelector(
		target,
		AnchorSelector.OfInvoke(anchor.invocation),
		operation.operationId,
	)
	val code = target.code().orElseThrow()
	val instructions = code.elementList().filterIsInstance<Instruction>()
	val reachable = reachableOrdinals(code, code.elementList(), operation.operationId)
	// asLoadable folds boolean, byte, char and short into int, so a call returning boolean pairs
	// with an int store; a void return equals no store kind, so its walk can only fail.
	val wanted = TypeKind.from(anchor.invocation.methodType.returnType()).asLoadable()
	val stores = LinkedHashSet<Int>()
	// Sites are walked in ascending order, so the first failure reported belongs to the earliest
	// call.
	for (site in callSites.sorted()) {
		var found = -1
		// The walk covers at most fuzz instructions after the call: fuzz 2 from site 10 inspects
		// ordinals 11 and 12, while fuzz 0 inspects none and reaches the not-found failure.
		for (cursor in (site + 1)..(site + anchor.fuzz)) {
			val instruction = instructions.getOrNull(cursor) ?: throw failure(
				PatchTransformException.Code.ANCHOR_CARDINALITY_MISMATCH,
				operation.operationId,
				"INVOKE_ASSIGN walk from site $site ran past the end of the method",
			)
			// The store test precedes the skip test, so a compatible store ends the walk even if
			// its opcode is listed in skip, while an incompatible store stops it unless skipped.
			if (instruction is StoreInstruction && instruction.typeKind().asLoadable() == wanted) {
				found = cursor
				break
			}
			if (instruction.opcode().bytecode() !in anchor.skip) {
				throw failure(
					PatchTransformException.Code.ANCHOR_CARDINALITY_MISMATCH,
					operation.operationId,
					"INVOKE_ASSIGN walk from site $site met non-skipped opcode ${instruction.opcode()} " +
						"before a compatible store",
				)
			}
		}
		if (found < 0) {
			throw failure(
				PatchTransformException.Code.ANCHOR_CARDINALITY_MISMATCH,
				operation.operationId,
				"INVOKE_ASSIGN found no compatible store within ${anchor.fuzz} instruction(s) of site $site",
			)
		}
		// The call site was already required to be reachable; this checks the store it resolved
		// to.
		if (found !in reachable) {
			throw failure(
				PatchTransformException.Code.ANCHOR_CARDINALITY_MISMATCH,
				operation.operationId,
				"INVOKE_ASSIGN store at $found is unreachable",
			)
		}
		// Two sites resolving to one store would let a single anchor serve two calls, so a
		// repeated ordinal fails instead of collapsing the set.
		if (!stores.add(found)) {
			throw failure(
				PatchTransformException.Code.ANCHOR_CARDINALITY_MISMATCH,
				operation.operationId,
				"INVOKE_ASSIGN sites collide on one store at $found",
			)
		}
	}
	return java.util.Set.copyOf(stores)
}

/**
 * Resolve a [PatchOperation.AnchorWindow] to an interval of instruction
 * ordinals strictly between the two exclusive bounds. Each boundary must match
 * exactly one reachable instruction; ambiguity or unreachability fails closed
 * rather than silently widening or narrowing the range.
 */
private fun resolveWindowInterval(
	instructions: List<Instruction>,
	reachable: Set<Int>,
	window: PatchOperation.AnchorWindow,
	operationId: PatchOperation.OperationId,
): IntRange {
	// Each bound must occur exactly once in the whole method; bounds are not filtered by the
	// preamble.
	val start = resolveBoundaryOrdinal(instructions, reachable, window.from, "from", operationId)
	val end = resolveBoundaryOrdinal(instructions, reachable, window.to, "to", operationId)
	// Equal or reversed bounds are rejected. Adjacent bounds such as 3 and 4 pass here but give
	// the empty range 4 until 4, which excludes every match.
	if (start >= end) {
		throw failure(
			PatchTransformException.Code.UNSUPPORTED_OPERATION,
			operationId,
			"Window 'from' ${window.from.key()} (ordinal $start) does not precede 'to' ${window.to.key()} " +
				"(ordinal $end)",
		)
	}
	// Bounds are exclusive: from at 3 and to at 7 yield ordinals 4, 5 and 6.
	return (start + 1) until end
}

/** The ordinal of the single reachable instruction a window boundary matches. */
private fun resolveBoundaryOrdinal(
	instructions: List<Instruction>,
	reachable: Set<Int>,
	boundary: PatchOperation.WindowBoundary,
	role: String,
	operationId: PatchOperation.OperationId,
): Int {
	// Each boundary is wrapped in a temporary anchor so the same matchers used for selection
	// decide it; only their predicates are consulted, not the trailing 1.
	val matcher: (Instruction) -> Boolean = when (boundary) {
		is PatchOperation.WindowBoundary.Invoke ->
			{ instruction ->
				instruction is InvokeInstruction &&
					matches(
						instruction,
						PatchOperation.InvokeAnchor(
							boundary.kind,
							boundary.ownerBinaryName,
							boundary.methodName,
							boundary.methodType,
							1,
						),
					)
			}

		is PatchOperation.WindowBoundary.Field ->
			{ instruction ->
				instruction is FieldInstruction &&
					matches(
						instruction,
						PatchOperation.FieldAnchor(
							boundary.access,
							boundary.fieldKind,
							boundary.ownerBinaryName,
							boundary.fieldName,
							boundary.fieldType,
							1,
						),
					)
			}

		is PatchOperation.WindowBoundary.New ->
			{ instruction ->
				instruction is InvokeInstruction &&
					matchesConstructor(
						instruction,
						PatchOperation.NewAnchor(
							boundary.ownerBinaryName,
							boundary.constructorType,
							1,
						),
					)
			}
	}
	// Unlike resolveSelector, every instruction counts here, so a second match anywhere, even
	// unreachable or in the preamble, makes the boundary ambiguous.
	val ordinals = instructions.indices.filter { matcher(instructions[it]) }
	val reachableCount = ordinals.count { it in reachable }
	if (ordinals.size == 1 && reachableCount == 1) {
		return ordinals.single()
	}
	throw failure(
		PatchTransformException.Code.ANCHOR_CARDINALITY_MISMATCH,
		operationId,
		"Window '$role' boundary ${boundary.key()} expected 1 reachable match, found " +
			"$reachableCount reachable / ${ordinals.size} total",
	)
}

fun matches(access: FieldInstruction, anchor: PatchOperation.FieldAnchor): Boolean {
	// The opcode follows from access and kind together, so PUT on a STATIC field requires
	// PUTSTATIC. Owners compare as internal names, turning a.b.C into a/b/C.
	val expectedOpcode = when (anchor.access) {
		PatchOperation.FieldAccess.GET ->
			if (anchor.fieldKind == PatchOperation.FieldKind.STATIC) Opcode.GETSTATIC else Opcode.GETFIELD
		PatchOperation.FieldAccess.PUT ->
			if (anchor.fieldKind == PatchOperation.FieldKind.STATIC) Opcode.PUTSTATIC else Opcode.PUTFIELD
	}
	return access.opcode() == expectedOpcode &&
		access.owner().asInternalName() == anchor.ownerBinaryName.replace('.', '/') &&
		access.name().equalsString(anchor.fieldName) &&
		access.type().equalsString(anchor.fieldType.descriptorString())
}

fun matches(invoke: InvokeInstruction, anchor: PatchOperation.InvokeAnchor): Boolean {
	val expectedOpcode = when (anchor.kind) {
		PatchOperation.InvocationKind.STATIC -> Opcode.INVOKESTATIC
		PatchOperation.InvocationKind.VIRTUAL -> Opcode.INVOKEVIRTUAL
		PatchOperation.InvocationKind.INTERFACE -> Opcode.INVOKEINTERFACE
		PatchOperation.InvocationKind.SPECIAL -> Opcode.INVOKESPECIAL
	}
	// Opcode, owner, name and descriptor must all agree, so an interface call never matches a
	// VIRTUAL anchor even with the same owner and signature.
	return invoke.opcode() == expectedOpcode &&
		invoke.owner().asInternalName() == anchor.ownerBinaryName.replace('.', '/') &&
		invoke.name().equalsString(anchor.methodName) &&
		invoke.type().isMethodType(anchor.methodType)
}

fun matchesConstructor(invoke: InvokeInstruction, anchor: PatchOperation.NewAnchor): Boolean =
	invoke.opcode() == Opcode.INVOKESPECIAL &&
		invoke.name().equalsString("<init>") &&
		invoke.owner().asInternalName() == anchor.ownerBinaryName.replace('.', '/') &&
		invoke.type().isMethodType(anchor.constructorType)

/** How many of [target]'s instructions the [anchor] matches, built on the
 * same matcher the selector resolver uses. */
fun countInvokeMatches(target: MethodModel, anchor: PatchOperation.InvokeAnchor): Int {
	// Counts every match in the method with no preamble, window or reachability filtering, so the
	// result can exceed what resolveSelector would accept.
	val instructions =
		(target.code().orElseThrow()).elementList().filterIsInstance<Instruction>()
	val selector = AnchorSelector.OfInvoke(anchor)
	return instructions.withIndex().count { selector.matchesAt(instructions, it.index, it.value) }
}

internal fun reachableReturnOrdinals(
	target: MethodModel,
	operationId: PatchOperation.OperationId,
): Set<Int> {
	val code = target.code().orElseThrow()
	val elements = code.elementList()
	val reachable = reachableOrdinals(code, elements, operationId)
	val returns = LinkedHashSet<Int>()
	// The ordinal advances only on instructions, mirroring the filterIsInstance numbering used
	// elsewhere. Athrow is not a ReturnInstruction, so throwing exits are not listed.
	var ordinal = 0
	for (element in code.elementList()) {
		if (element !is Instruction) continue
		if (ordinal in reachable && element is ReturnInstruction) returns += ordinal
		ordinal++
	}
	return java.util.Set.copyOf(returns)
}

fun reachableOrdinals(
	code: CodeModel,
	elements: List<CodeElement>,
	operationId: PatchOperation.OperationId,
): Set<Int> {
	val instructions = ArrayList<Instruction>()
	val labels = IdentityHashMap<Label, Int>()
	var instructionCount = 0
	// Each label maps to the ordinal of the next instruction, so a label after the last
	// instruction maps to instructions.size, a value labelIndex accepts.
	for (element in elements) {
		when (element) {
			is LabelTarget -> labels[element.label()] = instructionCount
			is Instruction -> {
				instructions += element
				instructionCount++
			}
		}
	}
	// With no instructions there is nothing to reach.
	if (instructions.isEmpty()) return emptySet()

	// Every instruction in a try range [tryStart, tryEnd) gets the handler as an extra successor,
	// since any of them may throw into it.
	val exceptionalSuccessors = List(instructions.size) { LinkedHashSet<Int>() }
	code.exceptionHandlers().forEach { handler ->
		val start = labelIndex(labels, handler.tryStart(), instructions.size, operationId)
		val end = labelIndex(labels, handler.tryEnd(), instructions.size, operationId)
		val handlerIndex = labelIndex(labels, handler.handler(), instructions.size, operationId)
		// A handler label at the end of the method has no instruction to start from, so resolution
		// fails.
		if (handlerIndex == instructions.size) {
			throw failure(
				PatchTransformException.Code.ANCHOR_CARDINALITY_MISMATCH,
				operationId,
				"Exception handler targets end of method",
			)
		}
		// minOf keeps the loop in bounds when tryEnd is the end-of-method label.
		for (instructionIndex in start until minOf(end, instructions.size)) {
			exceptionalSuccessors[instructionIndex] += handlerIndex
		}
	}

	val visited = LinkedHashSet<Int>()
	val work = ArrayDeque<Int>()
	// Breadth-first walk from ordinal 0. Out-of-range indices are skipped, and visited.add drops
	// revisits so loops terminate.
	work += 0
	while (work.isNotEmpty()) {
		val index = work.removeFirst()
		if (index !in instructions.indices || !visited.add(index)) continue
		val instruction = instructions[index]
		listOf(
			*normalSuccessors(instruction, index, instructions.size, labels, operationId).toTypedArray(),
			*exceptionalSuccessors[index].toTypedArray(),
		).forEach(work::addLast)
	}
	return visited
}

fun normalSuccessors(
	instruction: Instruction,
	index: Int,
	instructionCount: Int,
	labels: Map<Label, Int>,
	operationId: PatchOperation.OperationId,
): List<Int> {
	val opcode = instruction.opcode()
	// Switches never fall through: only the default and case targets follow. Duplicate targets are
	// harmless because the walk ignores visited ordinals.
	if (instruction is TableSwitchInstruction) {
		val targets = ArrayList<Int>()
		targets += labelIndex(labels, instruction.defaultTarget(), instructionCount, operationId)
		instruction.cases().forEach {
			targets += labelIndex(labels, it.target(), instructionCount, operationId)
		}
		return targets
	}
	if (instruction is LookupSwitchInstruction) {
		val targets = ArrayList<Int>()
		targets += labelIndex(labels, instruction.defaultTarget(), instructionCount, operationId)
		instruction.cases().forEach {
			targets += labelIndex(labels, it.target(), instructionCount, operationId)
		}
		return targets
	}
	if (instruction is BranchInstruction) {
		val target = labelIndex(labels, instruction.target(), instructionCount, operationId)
		// Unconditional jumps have one successor, conditional branches add the next ordinal when
		// one exists, and jsr-family control flow fails the whole resolution.
		return when (opcode) {
			Opcode.GOTO, Opcode.GOTO_W -> listOf(target)
			Opcode.JSR, Opcode.JSR_W, Opcode.RET ->
				throw failure(
					PatchTransformException.Code.UNSUPPORTED_OPERATION,
					operationId,
					"Legacy jsr/ret control flow is unsupported",
				)
			else -> if (index + 1 < instructionCount) listOf(target, index + 1) else listOf(target)
		}
	}
	// Returns and athrow end a path; any other instruction falls through to the next ordinal, or
	// to nothing after the last one.
	return when (opcode) {
		Opcode.IRETURN,
		Opcode.LRETURN,
		Opcode.FRETURN,
		Opcode.DRETURN,
		Opcode.ARETURN,
		Opcode.RETURN,
		Opcode.ATHROW,
		Opcode.RET,
		-> emptyList()
		else -> if (index + 1 < instructionCount) listOf(index + 1) else emptyList()
	}
}

fun hasNormalFallthrough(instruction: Instruction): Boolean {
	// Same classification as normalSuccessors without labels or bounds: switches, unconditional or
	// jsr-family jumps, returns and athrow have no fallthrough. Here jsr answers false instead of
	// failing.
	if (instruction is TableSwitchInstruction || instruction is LookupSwitchInstruction) {
		return false
	}
	val opcode = instruction.opcode()
	if (instruction is BranchInstruction) {
		return opcode != Opcode.GOTO
			&& opcode != Opcode.GOTO_W
			&& opcode != Opcode.JSR
			&& opcode != Opcode.JSR_W
			&& opcode != Opcode.RET
	}
	return opcode != Opcode.IRETURN
		&& opcode != Opcode.LRETURN
		&& opcode != Opcode.FRETURN
		&& opcode != Opcode.DRETURN
		&& opcode != Opcode.ARETURN
		&& opcode != Opcode.RETURN
		&& opcode != Opcode.ATHROW
		&& opcode != Opcode.RET
}

fun labelIndex(
	labels: Map<Label, Int>,
	label: Label,
	instructionCount: Int,
	operationId: PatchOperation.OperationId,
): Int {
	val index = labels[label]
	// The range includes instructionCount because a label may sit after the last instruction, as a
	// try end often does; an unbound or out-of-range label fails resolution.
	if (index == null || index !in 0..instructionCount) {
		throw failure(
			PatchTransformException.Code.ANCHOR_CARDINALITY_MISMATCH,
			operationId,
			"Control-flow label is not bound in target method",
		)
	}
	return index
}
