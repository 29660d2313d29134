/*
 * Builds a dataflow view of one method's bytecode with the java.lang.classfile API. Construction
 * maps labels to instruction indices, computes each instruction's normal successors, switch and
 * branch targets, byte offsets and exception-handler coverage. It then runs a worklist simulation
 * of the operand stack, tagging each stack entry with the index of the instruction that pushed it.
 * Where control paths join with different entries, negative phi ids are created. producers and
 * slice walk the recorded dependency edges backwards to find what feeds an instruction. All
 * analysis runs in the constructor, so every query is valid once the object exists.
 */
package dev.marrow.weave.engine.sites

import java.lang.classfile.CodeElement
import java.lang.classfile.CodeModel
import java.lang.classfile.Instruction
import java.lang.classfile.Label
import java.lang.classfile.Opcode
import java.lang.classfile.TypeKind
import java.lang.classfile.instruction.ArrayLoadInstruction
import java.lang.classfile.instruction.ArrayStoreInstruction
import java.lang.classfile.instruction.BranchInstruction
import java.lang.classfile.instruction.ConstantInstruction
import java.lang.classfile.instruction.ConvertInstruction
import java.lang.classfile.instruction.ExceptionCatch
import java.lang.classfile.instruction.FieldInstruction
import java.lang.classfile.instruction.IncrementInstruction
import java.lang.classfile.instruction.InvokeDynamicInstruction
import java.lang.classfile.instruction.InvokeInstruction
import java.lang.classfile.instruction.LabelTarget
import java.lang.classfile.instruction.LoadInstruction
import java.lang.classfile.instruction.LookupSwitchInstruction
import java.lang.classfile.instruction.MonitorInstruction
import java.lang.classfile.instruction.NewMultiArrayInstruction
import java.lang.classfile.instruction.NewObjectInstruction
import java.lang.classfile.instruction.NewPrimitiveArrayInstruction
import java.lang.classfile.instruction.NewReferenceArrayInstruction
import java.lang.classfile.instruction.NopInstruction
import java.lang.classfile.instruction.OperatorInstruction
import java.lang.classfile.instruction.ReturnInstruction
import java.lang.classfile.instruction.StackInstruction
import java.lang.classfile.instruction.StoreInstruction
import java.lang.classfile.instruction.TableSwitchInstruction
import java.lang.classfile.instruction.ThrowInstruction
import java.lang.classfile.instruction.TypeCheckInstruction
import java.lang.constant.ConstantDescs
import java.lang.invoke.TypeDescriptor

/**
 * A resolved view of one method's bytecode.
 *
 *  - labels resolved to instruction positions
 *  - successors of every instruction indexed
 *  - jumps and their targets collected
 *  - abstract stack simulated
 *  - dependencies and consumers recorded
 */
class NodeGraph(code: CodeModel) {
    /**
     * Only Instruction elements are kept. Every index used by this class is a position in this
     * list, not a byte offset.
     */
    val instructions: List<Instruction> = code.elementList().filterIsInstance<Instruction>()
    /**
     * A label maps to the index of the first instruction after it. For elements [label A, iload,
     * label B, ireturn], A maps to 0 and B to 1. A label at the very end maps to
     * instructions.size.
     */
    val labels: Map<Label, Int> = HashMap<Label, Int>().apply {
        val labelMap = this
        var position = 0
        for (element in code.elementList()) when (element) {
            is LabelTarget -> labelMap[element.label()] = position
            is Instruction -> position += 1
            else -> {}
        }
    }

    /**
     * Stack on entry to each instruction, or null while unreached. Instructions that are never
     * reached stay null, and stackDepth then reports -1.
     */
    private val incoming = arrayOfNulls<List<Value>>(instructions.size)
    /**
     * Maps a value id to the ids it was computed from. Keys are instruction indices, or negative
     * phi ids.
     */
    private val dependencies = HashMap<Int, MutableSet<Int>>()
    private val consumersOf = HashMap<Int, MutableList<Int>>()
    /**
     * Values popped by each instruction, in stack order: the deepest operand comes first and the
     * top of stack last.
     */
    private val operands = arrayOfNulls<List<Value>>(instructions.size)
    /**
     * Keyed by (target instruction, stack slot), so repeated merges at the same place reuse one
     * phi. This reuse is what lets the worklist reach a fixpoint.
     */
    private val phis = HashMap<Pair<Int, Int>, Value>()
    /**
     * Phi ids descend from -2, because -1 is the exception value pushed on handler entry.
     */
    private var nextPhi = -2
    private val handlers = Array(instructions.size) { ArrayList<Int>() }
    /**
     * Lowest stack height seen while executing each instruction; -1 if never reached.
     */
    private val floors = IntArray(instructions.size) { -1 }
    /**
     * Property initializers run in declaration order, so instructions and labels must be declared
     * above this line.
     */
    private val next = Array(instructions.size, ::follow)
    /**
     * Indices are ascending, and slice depends on that order to stop scanning early.
     */
    val jumps = instructions.indices.filter {
        val i = instructions[it]
        i is BranchInstruction || i is LookupSwitchInstruction || i is TableSwitchInstruction
    }.toIntArray()

    /**
     * Parallel to jumps. Switch targets are listed with the cases first and the default last,
     * unlike follow, which puts the default first.
     */
    private val jumpTargets = Array(jumps.size) {
        when (val i = instructions[jumps[it]]) {
            is BranchInstruction -> intArrayOf(labels.getValue(i.target()))
            is LookupSwitchInstruction -> (i.cases().map { labels.getValue(it.target()) } + labels.getValue(i.defaultTarget())).toIntArray()
            is TableSwitchInstruction -> (i.cases().map { labels.getValue(it.target()) } + labels.getValue(i.defaultTarget())).toIntArray()
            else -> IntArray(0)
        }
    }

    val offsets = IntArray(instructions.size)
    /**
     * Cache for slice, keyed so that the valueOnly and full variants never collide.
     */
    private val slices = HashMap<Int, IntRange>()

    /**
     * Offsets are filled before analyse runs, because its error messages report byte offsets.
     */
    init {
        var offset = 0
        for (i in instructions.indices) {
            offsets[i] = offset
            offset += instructions[i].sizeInBytes()
        }
        // The try range is half-open: the instruction at the tryEnd label is not covered.
        for (handler in code.exceptionHandlers()) {
            val start = labels.getValue(handler.tryStart())
            val end = labels.getValue(handler.tryEnd())
            val target = labels.getValue(handler.handler())
            for (i in start until end) handlers[i].add(target)
        }
        analyse()
    }

    /**
     * Returns at itself plus every instruction index reachable backwards through dependencies from
     * its operands. Phi and exception ids are traversed but never added. With valueOnly, only the
     * top operand, which is the value being stored, returned or tested, is followed.
     */
    fun producers(at: Int, valueOnly: Boolean = false): Set<Int> {
        require(at in instructions.indices)
        val operands = operands[at].orEmpty()
        val roots = if (valueOnly) operands.takeLast(1) else operands
        // For a PUTFIELD with valueOnly, the objectref operand's id is blocked. Any path from the
        // value back to the receiver's producer, for example through a dup, stops there, and
        // nothing behind it is visited.
        val fixedReceiver = operands.firstOrNull()?.id.takeIf {
            valueOnly && instructions[at].opcode() == Opcode.PUTFIELD
        }
        val result = LinkedHashSet<Int>().apply { add(at) }
        val visited = HashSet<Int>()

        fun visit(id: Int) {
            // The visited set stops cycles through loop phis.
            if (id == fixedReceiver || !visited.add(id)) return
            if (id >= 0) result.add(id)
            dependencies[id]?.forEach(::visit)
        }

        for (value in roots) visit(value.id)
        return result
    }

    /**
     * Returns a contiguous range from the earliest producer up to at. The range is widened while
     * any earlier branch jumps into it. The cache key maps valueOnly queries to -at-1, so at=0
     * becomes -1.
     */
    fun slice(at: Int, valueOnly: Boolean = false): IntRange {
        val key = if (valueOnly) -at - 1 else at
        slices[key]?.let { return it }

        var start = producers(at, valueOnly).minOrNull() ?: at
        while (true) {
            var changed = false
            for (branch in jumps) {
                if (branch >= start) break
                // A branch before start has a fall-through of at most start, so only real jump
                // targets strictly inside (start, at] count. For example, with at=10 and start=7,
                // a branch at 5 targeting 8 whose condition comes from 3 moves start to 3, and the
                // scan restarts.
                if (next[branch].any { it > start && it <= at }) {
                    val earliest = producers(branch).minOrNull() ?: branch
                    if (earliest < start) {
                        start = earliest
                        changed = true
                        // The scan restarts after each widening, because the new start exposes
                        // further branches to check.
                        break
                    }
                }
            }
            if (!changed) break
        }

        // The cached range is returned as is on later calls with the same key.
        return (start..at).also { slices[key] = it }
    }

    /**
     * k is a position in jumps, not an instruction index.
     */
    fun jumpTargets(k: Int) = jumpTargets[k]
    /**
     * Returns -1 for unreached instructions and for indices outside the method.
     */
    fun stackDepth(at: Int) = incoming.getOrNull(at)?.size ?: -1
    /**
     * Unlike stackDepth, this throws for an index outside the method.
     */
    fun floor(at: Int) = floors[at]
    /**
     * Negative ids are phis, or -1 for a caught exception.
     */
    fun stackIds(at: Int) = incoming.getOrNull(at)?.map { it.id } ?: emptyList()
    fun operandIds(at: Int) = operands[at]?.map { it.id } ?: emptyList()
    fun consumers(at: Int) = consumersOf[at] ?: emptyList()
    /**
     * Normal control flow only; exception handlers are not included.
     */
    fun successors(at: Int) = next[at].asList()

    /**
     * Successors of a conditional branch are fall-through first, then target. Switch successors
     * put the default first. Returns and throws have none. For the last instruction, at+1 equals
     * the size and is later dropped by merge.
     */
    private fun follow(at: Int): IntArray = when (val instruction = instructions[at]) {
        is BranchInstruction -> {
            val target = labels.getValue(instruction.target())
            if (instruction.opcode() == Opcode.GOTO || instruction.opcode() == Opcode.GOTO_W) {
                intArrayOf(target)
            } else {
                intArrayOf(at + 1, target)
            }
        }
        is LookupSwitchInstruction -> (
            listOf(labels.getValue(instruction.defaultTarget())) +
                instruction.cases().map { labels.getValue(it.target()) }
            ).toIntArray()

        is TableSwitchInstruction -> (
            listOf(labels.getValue(instruction.defaultTarget())) +
                instruction.cases().map { labels.getValue(it.target()) }
            ).toIntArray()
        is ReturnInstruction, is ThrowInstruction -> IntArray(0)
        else -> intArrayOf(at + 1)
    }

    /**
     * Worklist abstract interpretation of the operand stack. Values are identified by the
     * instruction that produced them, so revisiting an instruction yields equal Value objects.
     * Locals are not modelled.
     */
    private fun analyse() {
        if (instructions.isEmpty()) return
        val todo = ArrayDeque<Int>()
        val queued = HashSet<Int>()
        incoming[0] = emptyList()
        enqueue(queued, todo, 0)

        // Tracks the lowest stack height within the current instruction. It is reset at the start
        // of each one.
        var floor = 0
        // Prepending keeps consumed in stack order: popping twice from [a, b] gives [a, b].
        fun pop(stack: MutableList<Value>, at: Int, consumed: ArrayList<Value>): Value {
            require(stack.isNotEmpty()) { "stack underflow at bci ${offsets[at]}" }
            return stack.removeLast().also {
                consumed.add(0, it)
                floor = minOf(floor, stack.size)
            }
        }

        fun popN(stack: MutableList<Value>, at: Int, consumed: ArrayList<Value>, n: Int) {
            repeat(n) { pop(stack, at, consumed) }
        }

        fun push(stack: MutableList<Value>, at: Int, width: Int = 1) {
            stack.add(Value(at, width))
        }

        // When a value is consumed by a store, putfield or constructor call, copies of it left on
        // the stack by a dup are relabelled as produced by this instruction. For new, dup,
        // invokespecial <init>, the surviving copy then depends on the <init> call.
        fun replaceCopies(stack: MutableList<Value>, at: Int, value: Value) {
            for (i in stack.indices) if (stack[i] == value) stack[i] = Value(at, value.width)
        }

        // Pops without recording consumption. Dup-family instructions only rearrange existing
        // values, so they add no dependency edges.
        fun move(stack: MutableList<Value>): Value = stack.removeLast().also {
            floor = minOf(floor, stack.size)
        }

        while (todo.isNotEmpty()) {
            val at = todo.removeFirst()
            queued.remove(at)
            // The stack is copied so the stored entry state of this instruction is not mutated.
            val stack = incoming[at]!!.toMutableList()
            val consumed = ArrayList<Value>()
            floor = stack.size

            when (val instruction = instructions[at]) {
                is NopInstruction -> Unit
                is ConstantInstruction -> push(stack, at, instruction.typeKind().upperBound().let(TypeKind::from).slotSize())
                is LoadInstruction -> push(stack, at, instruction.typeKind().slotSize())
                is StoreInstruction -> replaceCopies(stack, at, pop(stack, at, consumed))
                is IncrementInstruction -> Unit
                is FieldInstruction -> when (instruction.opcode()) {
                    Opcode.GETSTATIC -> push(stack, at, TypeKind.from(instruction.typeSymbol()).slotSize())
                    Opcode.GETFIELD -> {
                        pop(stack, at, consumed)
                        push(stack, at, TypeKind.from(instruction.typeSymbol()).slotSize())
                    }
                    Opcode.PUTSTATIC -> replaceCopies(stack, at, pop(stack, at, consumed))
                    // The value is popped before the objectref, so consumed ends up as [objectref,
                    // value]. producers relies on that order when valueOnly is set.
                    Opcode.PUTFIELD -> {
                        val value = pop(stack, at, consumed)
                        pop(stack, at, consumed)
                        replaceCopies(stack, at, value)
                    }

                    else -> error("unexpected field instruction")
                }

                is InvokeInstruction -> {
                    // Arguments are popped first and the receiver last, giving consumed =
                    // [receiver, args...].
                    popN(stack, at, consumed, instruction.typeSymbol().parameterCount())
                    val receiver = if (instruction.opcode() != Opcode.INVOKESTATIC) pop(stack, at, consumed) else null
                    // A constructor call pushes nothing, and copies of its receiver are replaced.
                    if (instruction.name().equalsString("<init>") && receiver != null) {
                        replaceCopies(stack, at, receiver)
                    } else if (instruction.typeSymbol().returnType() != ConstantDescs.CD_void) {
                        push(stack, at, TypeKind.from(instruction.typeSymbol().returnType()).slotSize())
                    }
                }

                is InvokeDynamicInstruction -> {
                    // invokedynamic has no receiver, so only the call-site parameters are popped.
                    popN(stack, at, consumed, instruction.typeSymbol().parameterCount())
                    if (instruction.typeSymbol().returnType() != ConstantDescs.CD_void) {
                        push(stack, at, TypeKind.from(instruction.typeSymbol().returnType()).slotSize())
                    }
                }

                is NewObjectInstruction -> push(stack, at)
                is NewPrimitiveArrayInstruction, is NewReferenceArrayInstruction -> {
                    pop(stack, at, consumed)
                    push(stack, at)
                }

                is NewMultiArrayInstruction -> {
                    // One count is popped per dimension.
                    popN(stack, at, consumed, instruction.dimensions())
                    push(stack, at)
                }

                is ArrayLoadInstruction -> {
                    // Pops arrayref and index.
                    popN(stack, at, consumed, 2)
                    push(stack, at, instruction.typeKind().slotSize())
                }

                is ArrayStoreInstruction -> popN(stack, at, consumed, 3)
                is TypeCheckInstruction -> {
                    pop(stack, at, consumed)
                    push(stack, at)
                }

                is ConvertInstruction -> {
                    pop(stack, at, consumed)
                    push(stack, at, instruction.toType().slotSize())
                }

                is OperatorInstruction -> when (instruction.opcode()) {
                    // Negation keeps the operand's width.
                    Opcode.INEG, Opcode.LNEG, Opcode.FNEG, Opcode.DNEG -> {
                        val value = pop(stack, at, consumed)
                        push(stack, at, value.width)
                    }

                    Opcode.ARRAYLENGTH -> {
                        pop(stack, at, consumed)
                        push(stack, at)
                    }

                    // Comparisons push an int result of width 1, even for long or double operands.
                    Opcode.LCMP, Opcode.FCMPL, Opcode.FCMPG, Opcode.DCMPL, Opcode.DCMPG -> {
                        popN(stack, at, consumed, 2)
                        push(stack, at)
                    }

                    else -> {
                        // All remaining operators, including shifts, pop two operands. The result
                        // width comes from the operator's type, so lshl pushes width 2.
                        popN(stack, at, consumed, 2)
                        push(stack, at, instruction.typeKind().slotSize())
                    }
                }

                is StackInstruction -> when (instruction.opcode()) {
                    Opcode.POP -> pop(stack, at, consumed)
                    // POP2 removes either one width-2 entry or two width-1 entries.
                    Opcode.POP2 -> if (pop(stack, at, consumed).width == 1) pop(stack, at, consumed)
                    Opcode.DUP -> move(stack).let { stack.addAll(listOf(it, it)) }
                    // [.., second, first] becomes [.., first, second, first].
                    Opcode.DUP_X1 -> {
                        val first = move(stack)
                        val second = move(stack)
                        stack.addAll(listOf(first, second, first))
                    }

                    // If second has width 2, the form inserts under one entry; otherwise it
                    // inserts under two.
                    Opcode.DUP_X2 -> {
                        val first = move(stack)
                        val second = move(stack)
                        if (second.width == 2) stack.addAll(listOf(first, second, first))
                        else {
                            val third = move(stack)
                            stack.addAll(listOf(first, third, second, first))
                        }
                    }

                    Opcode.DUP2 -> {
                        val first = move(stack)
                        if (first.width == 2) stack.addAll(listOf(first, first))
                        else {
                            val second = move(stack)
                            stack.addAll(listOf(second, first, second, first))
                        }
                    }

                    Opcode.DUP2_X1 -> {
                        val first = move(stack)
                        val second = move(stack)
                        if (first.width == 2) stack.addAll(listOf(first, second, first))
                        else {
                            val third = move(stack)
                            stack.addAll(listOf(second, first, third, second, first))
                        }
                    }

                    // The four forms are chosen by the widths of the top entries, mirroring the
                    // JVM's category rules.
                    Opcode.DUP2_X2 -> {
                        val first = move(stack)
                        val second = move(stack)
                        if (first.width == 2) {
                            if (second.width == 2) stack.addAll(listOf(first, second, first))
                            else {
                                val third = move(stack)
                                stack.addAll(listOf(first, third, second, first))
                            }
                        } else {
                            val third = move(stack)
                            if (third.width == 2) stack.addAll(listOf(second, first, third, second, first))
                            else {
                                val fourth = move(stack)
                                stack.addAll(listOf(second, first, fourth, third, second, first))
                            }
                        }
                    }

                    // The top two entries exchange places.
                    Opcode.SWAP -> {
                        val first = move(stack)
                        val second = move(stack)
                        stack.addAll(listOf(first, second))
                    }

                    else -> error("unsupported stack instruction ${instruction.opcode()}")
                }

                is BranchInstruction -> when (instruction.opcode()) {
                    Opcode.GOTO, Opcode.GOTO_W -> Unit
                    // These compare one operand against zero or null. The if_icmp and if_acmp
                    // forms in the else branch pop two.
                    Opcode.IFEQ, Opcode.IFNE, Opcode.IFLT, Opcode.IFGE,
                    Opcode.IFGT, Opcode.IFLE, Opcode.IFNULL, Opcode.IFNONNULL -> {
                        pop(stack, at, consumed)
                    }

                    else -> popN(stack, at, consumed, 2)
                }

                is LookupSwitchInstruction, is TableSwitchInstruction -> pop(stack, at, consumed)
                is ReturnInstruction -> if (instruction.opcode() != Opcode.RETURN) {
                    // A non-void return pops its result.
                    pop(stack, at, consumed)
                }

                else -> when (instruction) {
                    is ThrowInstruction, is MonitorInstruction -> pop(stack, at, consumed)
                    else -> error("unsupported instruction ${instruction.opcode()} at bci ${offsets[at]}")
                }
            }

            operands[at] = consumed
            floors[at] = floor
            for (value in consumed) {
                // An instruction is never recorded as depending on itself.
                if (value.id == at) continue
                dependencies.getOrPut(at, ::HashSet).add(value.id)
                // Phi and exception ids get no consumer entries.
                if (value.id >= 0) consumersOf.getOrPut(value.id, ::ArrayList).also {
                    if (at !in it) it.add(at)
                }
            }

            for (target in next[at]) merge(queued, todo, at, target, stack)
            // A handler is entered with a stack holding only the exception value, id -1. Every
            // handler shares this id.
            for (handler in handlers[at]) merge(queued, todo, at, handler, listOf(Value(-1, 1)))
        }
    }

    /**
     * The bounds check drops fall-through past the last instruction. queued keeps each index in
     * the queue at most once.
     */
    private fun enqueue(queued: HashSet<Int>, todo: ArrayDeque<Int>, at: Int) {
        if (at in instructions.indices && queued.add(at)) todo.addLast(at)
    }

    /**
     * The first arrival copies the stack. Later arrivals must match in height and in each slot's
     * width, or require throws. Slots whose values differ become the phi for (target, slot).
     */
    private fun merge(queued: HashSet<Int>, todo: ArrayDeque<Int>, from: Int, target: Int, values: List<Value>) {
        if (target !in instructions.indices) return
        val old = incoming[target]
        if (old == null) {
            incoming[target] = values.toList()
            enqueue(queued, todo, target)
            return
        }
        require(old.size == values.size) { "incompatible stack heights at bci ${offsets[target]}" }
        var changed = false
        val merged = old.mapIndexed { slot, left ->
            val right = values[slot]
            require(left.width == right.width) { "incompatible stack widths at bci ${offsets[target]}" }
            // A back edge carrying a value produced inside target..from is forced into a phi even
            // when the values are equal. For example, with target 3, from 8 and right.id 5, a phi
            // is created.
            val isLoopEdge = target <= from && right.id in target..from
            if (left == right && !isLoopEdge) left else {
                val phi = phis.getOrPut(target to slot) { Value(nextPhi--, left.width) }
                // The phi depends on both inputs. Its own id is skipped, since left may already be
                // this phi.
                dependencies.getOrPut(phi.id, ::HashSet).apply { if (left.id != phi.id) add(left.id); if (right.id != phi.id) add(right.id) }
                // Only a slot that was not already the phi counts as a change. Once every
                // differing slot holds its phi, the target stops being requeued.
                if (left != phi) changed = true
                phi
            }
        }
        if (changed) {
            incoming[target] = merged
            enqueue(queued, todo, target)
        }
    }

    /**
     * id is the pushing instruction's index when it is 0 or more, -1 for a caught exception, and
     * -2 or below for a phi. width is 1 or 2 slots. Data-class equality on both fields drives
     * merge and replaceCopies.
     */
    private data class Value(val id: Int, val width: Int)
}
