/*
 * Checks that each chosen constructor call in a method's bytecode sits in a self-contained new,
 * dup, invokespecial <init> sequence, and returns each sequence as instruction indices. The code
 * is flattened into a list holding only instructions, and the indices that branches, switches or
 * exception handlers can enter are recorded. Then, for each selected call, the scan walks backward
 * to its new and checks every instruction up to the call. Any violation throws through reject and
 * ends the whole resolution, so a caller gets every cluster or none.
 */
package dev.marrow.weave.engine

import dev.marrow.weave.PatchOperation
import java.lang.classfile.Instruction
import java.lang.classfile.Label
import java.lang.classfile.MethodModel
import java.lang.classfile.Opcode
import java.lang.classfile.TypeKind
import java.lang.classfile.instruction.BranchInstruction
import java.lang.classfile.instruction.InvokeInstruction
import java.lang.classfile.instruction.LabelTarget
import java.lang.classfile.instruction.LookupSwitchInstruction
import java.lang.classfile.instruction.NewObjectInstruction
import java.lang.classfile.instruction.ReturnInstruction
import java.lang.classfile.instruction.StoreInstruction
import java.lang.classfile.instruction.TableSwitchInstruction
import java.util.IdentityHashMap

/**
 * Any of these inside the argument window is rejected, even an argument's own dup, because the
 * leading dup is skipped by index rather than by opcode.
 */
private val FORBIDDEN_CLUSTER_STACK_OPCODES = setOf(
    Opcode.DUP, Opcode.DUP2, Opcode.DUP_X1, Opcode.DUP_X2, Opcode.DUP2_X1, Opcode.DUP2_X2, Opcode.SWAP, Opcode.POP, Opcode.POP2
)

/**
 * Every selected new-anchor must reside in an unambiguous new-dup-invokespecial-<init>
 * cluster: one matching new, one plain dup immediately after that new, no same-owner
 * constructor or same-owner allocation inside the argument window, no raw stack
 * shuffling or control-flow or local-store aliasing across the window, and no jump
 * target landing inside the cluster. Returns one cluster per selected constructor
 * ordinal, in ascending constructor ordinal.
 */
internal fun resolveNewClusters(
    target: MethodModel,
    anchor: PatchOperation.NewAnchor,
    operationId: PatchOperation.OperationId,
    selectedInitOrdinals: Set<Int>
): List<NewCluster> {
    // Optional.orElseThrow throws NoSuchElementException for a method without a code attribute,
    // such as an abstract or native one.
    val code = target.code().orElseThrow()
    val elements = code.elementList()
    // Binary names use dots and class entries use slashes, so "a.b.C" must become "a/b/C" before
    // the comparisons below.
    val ownerInternal = anchor.ownerBinaryName.replace('.', '/')
    val instructions = mutableListOf<Instruction>()
    // Keyed by object identity, each label maps to the index of the next instruction, so a
    // trailing label maps to instructions.size.
    val labelOrdinals = IdentityHashMap<Label, Int>()
    for (element in elements) {
        when (element) {
            is LabelTarget -> labelOrdinals[element.label()] = instructions.size
            is Instruction -> instructions.add(element)
            else -> Unit
        }
    }
    // Holds instruction indices that control can enter other than by falling through; labels never
    // seen in the element list are ignored.
    val labelTargetsBefore = HashSet<Int>()
    fun addTarget(label: Label) {
        labelOrdinals[label]?.let { labelTargetsBefore.add(it) }
    }
    for (instruction in instructions) {
        when (instruction) {
            is BranchInstruction -> addTarget(instruction.target())
            is TableSwitchInstruction -> {
                addTarget(instruction.defaultTarget())
                for (switchCase in instruction.cases()) addTarget(switchCase.target())
            }

            is LookupSwitchInstruction -> {
                addTarget(instruction.defaultTarget())
                for (switchCase in instruction.cases()) addTarget(switchCase.target())
            }

            else -> Unit
        }
    }
    // Handler entry points count as jump targets as well.
    for (handler in code.exceptionHandlers()) addTarget(handler.handler())
    // Sorting the set gives output in ascending order with no duplicates.
    return selectedInitOrdinals.sorted().map { initOrdinal ->
        var newOrdinal = -1
        // Walks backward from the call and stops at the nearest same-owner new; another same-owner
        // <init> met first means that new belongs to a different call.
        for (probe in initOrdinal - 1 downTo 0) {
            val candidate = instructions[probe]
            if (candidate is NewObjectInstruction && candidate.className().asInternalName() == ownerInternal) {
                newOrdinal = probe
                break
            }
            if (candidate is InvokeInstruction && candidate.opcode() == Opcode.INVOKESPECIAL &&
                candidate.name().equalsString("<init>") && candidate.owner().asInternalName() == ownerInternal
            ) {
                reject(operationId, anchor, "another $ownerInternal constructor call interleaves the cluster")
            }
        }
        if (newOrdinal < 0) reject(operationId, anchor, "no matching new instruction precedes the constructor call")
        // For example, new at 5 and the call at 6 leave no room for a dup, so the cluster is
        // rejected.
        if (newOrdinal + 1 >= initOrdinal || instructions[newOrdinal + 1].opcode() != Opcode.DUP) {
            reject(operationId, anchor, "new is not immediately followed by one plain dup")
        }
        // The range covers the dup and the call but not the new, so a jump landing on the new
        // itself is allowed.
        for (ordinal in newOrdinal + 1..initOrdinal) {
            if (ordinal in labelTargetsBefore) reject(operationId, anchor, "a jump target lands inside the cluster")
            // The dup and the call are the expected ends of the cluster, so only the arguments
            // between them are checked.
            if (ordinal == newOrdinal + 1 || ordinal == initOrdinal) continue
            val instruction = instructions[ordinal]
            // Only reference stores are rejected; primitive stores of arguments pass.
            if (instruction is StoreInstruction && instruction.typeKind() == TypeKind.REFERENCE) {
                reject(operationId, anchor, "an uninitialized reference may be aliased through a local store")
            }
            if (instruction is NewObjectInstruction && instruction.className().asInternalName() == ownerInternal) {
                reject(operationId, anchor, "a nested allocation of the same owner interleaves the cluster")
            }
            if (instruction is BranchInstruction || instruction is TableSwitchInstruction ||
                instruction is LookupSwitchInstruction || instruction is ReturnInstruction || instruction.opcode() == Opcode.ATHROW
            ) reject(operationId, anchor, "control flow crosses the argument window")
            if (instruction.opcode() in FORBIDDEN_CLUSTER_STACK_OPCODES) {
                reject(operationId, anchor, "raw stack shuffling (${instruction.opcode()}) crosses the argument window")
            }
        }
        // The dup index is always newOrdinal + 1, which the check above has already confirmed.
        NewCluster(newOrdinal, newOrdinal + 1, initOrdinal)
    }
}

/**
 * Returning Nothing lets callers use reject as an expression and lets the compiler treat the code
 * after it as unreachable.
 */
private fun reject(operationId: PatchOperation.OperationId, anchor: PatchOperation.NewAnchor, reason: String): Nothing =
    throw failure(
        PatchTransformException.Code.UNSUPPORTED_OPERATION,
        operationId,
        "Constructor anchor ${anchor.key()} is not a contiguous unambiguous new/dup/<init> cluster: $reason"
    )
