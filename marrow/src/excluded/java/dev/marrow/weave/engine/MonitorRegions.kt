/*
 * Checks whether a method's instruction sites can take a synthesised return, and refuses with an
 * UNSUPPORTED_OPERATION failure when they cannot. The monitor check first lays the code out as a
 * list of instructions with label positions. A worklist walk then records how many monitors are
 * held on entry to each instruction, and conflicting counts merge into a poisoned marker. The walk
 * repeats until the exception handlers add nothing new. The finally check marks the ranges covered
 * by catch-all handlers. Both checks name sites by their index in that list.
 */
package dev.marrow.weave.engine

import dev.marrow.weave.PatchOperation
import java.lang.classfile.CodeModel
import java.lang.classfile.Instruction
import java.lang.classfile.Label
import java.lang.classfile.MethodModel
import java.lang.classfile.Opcode
import java.lang.classfile.instruction.LabelTarget
import java.util.ArrayDeque
import java.util.IdentityHashMap
import kotlin.math.min

/**
 * Depth marker for an instruction the walk has not reached yet.
 */
private const val UNREACHED = -1

/**
 * Depth marker for an instruction reached with two different counts, or after a monitorexit at
 * depth zero; once set it is never replaced.
 */
private const val POISONED = -2

private const val THROWABLE_INTERNAL_NAME = "java/lang/Throwable"

/**
 * Runs the monitor check before the finally check, and the first refusal thrown ends the call.
 */
fun requireShortCircuitSafe(
    target: MethodModel,
    operation: PatchOperation,
    sites: Collection<Int>,
) {
    requireMonitorFree(target, operation, sites)
    requireFinallyFree(target, operation, sites)
}

fun requireMonitorFree(
    target: MethodModel,
    operation: PatchOperation,
    sites: Collection<Int>,
) {
    val code = target.code().orElseThrow()
    val layout = instructionLayout(code)
    val instructions = layout.instructions
    // A method without monitor instructions returns early, since every reachable depth would be
    // zero.
    if (instructions.none { it.opcode() == Opcode.MONITORENTER || it.opcode() == Opcode.MONITOREXIT }) {
        return
    }
    val labels = layout.labels
    val depth = IntArray(instructions.size) { UNREACHED }
    val pending = ArrayDeque<Int>()
    // The walk starts at instruction 0 with no monitors held.
    visit(instructions, depth, pending, 0, 0)
    var progressed = true
    // The outer loop runs to a fixed point: feeding handlers can reach new instructions, their
    // successors must be drained, and that can widen the covered depths again.
    while (progressed) {
        while (pending.isNotEmpty()) {
            val instructionIndex = pending.removeFirst()
            val instruction = instructions[instructionIndex]
            // The stored depth is the count held on entry, and after is what successors inherit.
            // For example, a MONITORENTER entered at 0 passes 1 on, while a MONITOREXIT entered at
            // 0 passes POISONED.
            val before = depth[instructionIndex]
            val after =
                when {
                    before == POISONED -> POISONED
                    instruction.opcode() == Opcode.MONITORENTER -> before + 1
                    instruction.opcode() == Opcode.MONITOREXIT -> if (before == 0) POISONED else before - 1
                    else -> before
                }
            for (successor in
                normalSuccessors(
                    instruction = instruction,
                    instructionIndex = instructionIndex,
                    instructionCount = instructions.size,
                    labels = labels,
                    operationId = operation.operationId,
                )) {
                visit(instructions, depth, pending, successor, after)
            }
        }
        progressed = false
        // Depths must flow into handlers too: an implicit exception orphans held monitors.
        for (handler in code.exceptionHandlers()) {
            val start =
                exceptionHandlerLabelIndex(labels, handler.tryStart(), instructions.size, operation, "start")
            val end = exceptionHandlerLabelIndex(labels, handler.tryEnd(), instructions.size, operation, "end")
            val target = exceptionHandlerLabelIndex(labels, handler.handler(), instructions.size, operation, "target")
            if (target == instructions.size) {
                refuse(operation, "an exception handler targets the end of the method")
            }
            // Each covered instruction passes its entry depth to the handler, because a throw can
            // happen before that instruction completes; an end bound past the last instruction is
            // clamped.
            for (coveredIndex in start until min(end, instructions.size)) {
                val coveredDepth = depth[coveredIndex]
                if (coveredDepth != UNREACHED && visit(instructions, depth, pending, target, coveredDepth)) {
                    progressed = true
                }
            }
        }
    }

    // Sites are instruction indices, and each one must be reached at a depth of exactly zero.
    for (site in sites) {
        val siteDepth = depth.getOrNull(site)
        if (siteDepth == null) {
            refuse(operation, "site $site is outside the method")
        }
        when {
            siteDepth == UNREACHED -> refuse(operation, "site $site is unreached by the monitor walk")
            siteDepth == POISONED ->
                refuse(
                    operation,
                    "site $site is reachable at ambiguous monitor depth; the walk cannot prove zero held monitors",
                )
            siteDepth != 0 ->
                refuse(
                    operation,
                    "site $site holds $siteDepth monitor(s); a synthesised return would keep them held",
                )
        }
    }
}

/**
 * Regions guarded by a catch-all (absent catch type or Throwable) are what
 * javac emits for `finally` cleanup; cleanup has to run, so short-circuiting
 * inside one is refused.
 */
fun requireFinallyFree(
    target: MethodModel,
    operation: PatchOperation,
    sites: Collection<Int>,
) {
    // A ModifyVariable anchored at method entry skips this check entirely.
    if (operation is PatchOperation.ModifyVariable && operation.anchor is PatchOperation.InjectAnchor.MethodEntry) {
        return
    }
    val code = target.code().orElseThrow()
    val structural =
        code.exceptionHandlers().filter {
            // An absent catch type maps to null, which counts as catch-all just as Throwable does.
            val catchType = it.catchType().map { entry -> entry.asInternalName() }.orElse(null)
            catchType == null || catchType == THROWABLE_INTERNAL_NAME
        }
    if (structural.isEmpty()) {
        return
    }
    val layout = instructionLayout(code)
    val instructionCount = layout.instructions.size
    val protected =
        structural.map { handler ->
            val start =
                exceptionHandlerLabelIndex(layout.labels, handler.tryStart(), instructionCount, operation, "start")
            val end = exceptionHandlerLabelIndex(layout.labels, handler.tryEnd(), instructionCount, operation, "end")
            // The try range excludes its end index.
            start until min(end, instructionCount)
        }
    for (site in sites) {
        if (protected.any { site in it }) {
            throw failure(
                PatchTransformException.Code.UNSUPPORTED_OPERATION,
                operation.operationId,
                "a modify decision cannot short-circuit here: site $site is inside a " +
                    "finally-protected region; the synthesised return would skip its cleanup",
            )
        }
    }
}

private fun exceptionHandlerLabelIndex(
    labels: Map<Label, Int>,
    label: Label,
    instructionCount: Int,
    operation: PatchOperation,
    role: String,
): Int {
    // A label bound after the last instruction maps to instructionCount, which is why the accepted
    // range includes it.
    val index = labels[label]
    if (index != null && index in 0..instructionCount) {
        return index
    }
    throw failure(
        PatchTransformException.Code.UNSUPPORTED_OPERATION,
        operation.operationId,
        "Exception-handler $role label is not bound in the target method",
    )
}

private fun instructionLayout(code: CodeModel): InstructionLayout {
    val instructions = ArrayList<Instruction>()
    // Labels are matched by object identity.
    val labels = IdentityHashMap<Label, Int>()
    var nextInstructionIndex = 0
    // Each label records the index of the next instruction, so labels sharing a position get the
    // same index; elements that are neither labels nor instructions are skipped.
    code.forEachElement { element ->
        when (element) {
            is LabelTarget -> labels[element.label()] = nextInstructionIndex
            is Instruction -> {
                instructions += element
                nextInstructionIndex++
            }
            else -> Unit
        }
    }
    return InstructionLayout(instructions, labels)
}

private fun refuse(
    operation: PatchOperation,
    reason: String,
): Nothing =
    throw failure(
        PatchTransformException.Code.UNSUPPORTED_OPERATION,
        operation.operationId,
        "a modify decision cannot short-circuit here: $reason",
    )

/**
 * Merges an incoming depth into target, queues target when its stored value changes, and returns
 * whether it changed; indices outside the list are ignored. For example, stored 1 with incoming 1
 * is left alone, stored 1 with incoming 0 becomes POISONED, and a stored POISONED stays.
 */
private fun visit(
    instructions: List<Instruction>,
    depth: IntArray,
    pending: ArrayDeque<Int>,
    target: Int,
    incoming: Int,
): Boolean {
    if (target !in instructions.indices) {
        return false
    }
    val previous = depth[target]
    val next =
        when {
            previous == UNREACHED -> incoming
            previous == incoming -> return false
            else -> POISONED
        }
    if (next == previous) {
        return false
    }
    depth[target] = next
    pending += target
    return true
}
