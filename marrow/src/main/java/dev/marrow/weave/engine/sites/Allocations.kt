package dev.marrow.weave.engine.sites

import java.lang.classfile.Instruction
import java.lang.classfile.Opcode
import java.lang.classfile.instruction.InvokeInstruction
import java.lang.classfile.instruction.NewObjectInstruction

/**
 * A site's allocations: each `NEW` paired with the `INVOKESPECIAL <init>` of the same class that
 * completes it.
 */
object Allocations {

    /**
     * Pair each own construction, keyed by the `INVOKESPECIAL` `<init>` that completes it and valued
     * by its `NEW`. Instructions [own] rejects are skipped, and an `<init>` whose owner differs from
     * the innermost open `NEW` stays unpaired.
     */
    fun of(instructions: List<Instruction>, own: (Int) -> Boolean = { true }): Map<Int, Int> {
        // Stack of NEWs not yet completed, as (internal class name, ordinal); nested constructions
        // complete innermost first, so only the top can match.
        val open = ArrayDeque<Pair<String, Int>>()
        val paired = LinkedHashMap<Int, Int>()
        instructions.forEachIndexed { ordinal, instruction ->
            if (!own(ordinal)) return@forEachIndexed
            when {
                instruction is NewObjectInstruction ->
                    open.addLast(instruction.className().asInternalName() to ordinal)

                completes(instruction) -> {
                    // With no open NEW, this <init> has nothing to pair with and is left for
                    // delegations.
                    val top = open.lastOrNull() ?: return@forEachIndexed
                    // On an owner mismatch the NEW stays open. For example, NEW A at 0, NEW B at
                    // 1, B.<init> at 3 and A.<init> at 4 give {3 to 1, 4 to 0}.
                    if (top.first == (instruction as InvokeInstruction).owner().asInternalName()) {
                        open.removeLast()
                        paired[ordinal] = top.second
                    }
                }
            }
        }
        return paired
    }

    /** The own `<init>` calls that no `NEW` was paired with, in order. */
    fun delegations(instructions: List<Instruction>, own: (Int) -> Boolean = { true }): List<Int> {
        val paired = of(instructions, own)
        // An unpaired own <init> is a this() or super() style call on an existing object.
        return instructions.indices.filter { own(it) && completes(instructions[it]) && it !in paired }
    }

    /** The first of the [delegations], or -1 when there is none. */
    fun delegation(instructions: List<Instruction>, own: (Int) -> Boolean = { true }): Int =
        delegations(instructions, own).firstOrNull() ?: -1

    /** Whether [instruction] is an `INVOKESPECIAL <init>`, the call that completes a construction. */
    fun completes(instruction: Instruction): Boolean =
        instruction is InvokeInstruction && instruction.opcode() == Opcode.INVOKESPECIAL &&
            instruction.name().equalsString("<init>")
}
