package dev.marrow.weave.engine.sites

import java.lang.classfile.CodeModel
import java.lang.classfile.Instruction
import java.lang.classfile.Opcode
import java.lang.classfile.instruction.BranchInstruction
import java.lang.classfile.instruction.ConstantInstruction
import java.lang.classfile.instruction.ConvertInstruction
import java.lang.classfile.instruction.FieldInstruction
import java.lang.classfile.instruction.IncrementInstruction
import java.lang.classfile.instruction.InvokeInstruction
import java.lang.classfile.instruction.LoadInstruction
import java.lang.classfile.instruction.LookupSwitchInstruction
import java.lang.classfile.instruction.MonitorInstruction
import java.lang.classfile.instruction.NopInstruction
import java.lang.classfile.instruction.OperatorInstruction
import java.lang.classfile.instruction.ReturnInstruction
import java.lang.classfile.instruction.StackInstruction
import java.lang.classfile.instruction.StoreInstruction
import java.lang.classfile.instruction.TableSwitchInstruction
import java.lang.classfile.instruction.ThrowInstruction

/**
 * The store instructions of one method and how safely each can be given a node.
 *
 * From a store, its right-hand side is walked back to where it begins; the
 * store is planned only if that stretch is one computation: no return, throw,
 * monitor or switch in it, no branch out of it, no jump into it, and its value
 * is not also used as an expression.
 *
 * Indexes are instruction positions.
 */
class Regions(code: CodeModel) {
    /**
     * This must be initialised before handlers, which reads graph.labels while the object is
     * constructed.
     */
    val graph = NodeGraph(code)
    private val instructions get() = graph.instructions

    /** Whether executing the instruction at [at] stores in the way [kind]
     *  means: a field write (`putfield`/`putstatic`, or a one-argument `void`
     *  `set…` call), a local store or increment, or a conditional branch. */
    fun stores(at: Int, kind: SiteKind): Boolean {
        val ins = instructions.getOrNull(at) ?: return false
        return when (kind) {
            SiteKind.FIELD_WRITE -> ins is FieldInstruction && ins.opcode().name == "PUTFIELD" ||
                ins is FieldInstruction && ins.opcode().name == "PUTSTATIC" ||
                ins is InvokeInstruction && ins.typeSymbol().parameterCount() == 1 &&
                    ins.typeSymbol().returnType().descriptorString() == "V" &&
                    ins.name().stringValue().startsWith("set")
            SiteKind.LOCAL_WRITE -> ins is StoreInstruction || ins is IncrementInstruction
            // The "IF" prefix matches IFEQ…IFLE, IF_ICMPxx, IF_ACMPxx, IFNULL and IFNONNULL. GOTO
            // is excluded because it is unconditional.
            SiteKind.CONDITION -> ins is BranchInstruction &&
                ins.opcode().name.startsWith("IF")
            else -> false
        }
    }

    sealed interface Result {
        class Planned(val plan: Plan) : Result
        class Refused(val reason: String) : Result
    }

    /**
     * A store of any kind with the node standing around its computation, or a
     * refusal that names the obstacle.
     *
     * [reentrant] is whether the computation may be re-run later: false in a
     * constructor and in a static initialiser, where only a store with a pure
     * right-hand side is planned.
     */
    fun plan(at: Int, kind: SiteKind, reentrant: Boolean): Result {
        val name = kind.name.lowercase().replace('_', ' ')
        if (!stores(at, kind)) return Result.Refused("instruction $at is not a $name")
        // An increment has no right-hand side: it is planned on its own, as a
        // pure node.
        if (instructions[at] is IncrementInstruction)
            // The node spans the single instruction, so start and node are both at.
            return Result.Planned(Plan(at, at, receiver = false, pure = true, written = emptyList()))
        // Only putfield and non-static invokes consume a receiver. Putstatic and invokestatic have
        // none.
        val receiver = kind == SiteKind.FIELD_WRITE &&
            (instructions[at] is InvokeInstruction && instructions[at].opcode() != Opcode.INVOKESTATIC ||
                (instructions[at] as? FieldInstruction)?.opcode() == Opcode.PUTFIELD)
        val start = graph.slice(at, receiver).first
        for (i in start until at) {
            // A return, throw, monitor or switch inside the right-hand side
            // makes it more than one computation.
            val ins = instructions[i]
            if (ins is ReturnInstruction || ins is ThrowInstruction || ins is MonitorInstruction ||
                ins is LookupSwitchInstruction || ins is TableSwitchInstruction)
                return Result.Refused("the right-hand side at instruction $at leaves the method or " +
                    "dispatches; it is not one computation")
            // A branch fully inside the range is internal control flow (a `?:`,
            // a `&&`), one computation; one leaving it ends one.
            if (ins is BranchInstruction && graph.labels.getValue(ins.target()) !in start..at)
                return Result.Refused("the computation at instruction $at branches out of itself; " +
                    "weave the method instead")
        }
        // No jump from outside the range may land inside it.
        fun entered(jump: Int) = graph.jumpTargets(jump).any { it in start + 1..at }
        if (graph.jumps.indices.any { graph.jumps[it] !in start..at && entered(it) })
            return Result.Refused("the computation at instruction $at is entered from elsewhere; " +
                "weave the method instead")
        val depth = graph.stackDepth(start)
        // A negative depth marks a start that no path reaches.
        if (depth < 0) return Result.Refused("the computation at instruction $at is unreachable")
        // When start equals at, the range is empty and the floor falls back to the starting depth.
        val floor = (start until at).minOfOrNull { graph.floor(it) } ?: depth
        val below = minOf(depth, floor)
        // The receiver must be the stack value just beneath the lowest depth the computation
        // reaches, and it must be the same value the store consumes first. below < 1 means there
        // is no such slot.
        if (receiver && (below < 1 || graph.stackIds(start)[below - 1] !=
                graph.operandIds(at).firstOrNull()))
            return Result.Refused("the $name at instruction $at does not store to the receiver " +
                "computed before its right-hand side; weave the method instead")
        // The stored value must not also be left on the stack as an
        // expression's value.
        val after = graph.successors(at).firstOrNull()?.let { graph.stackDepth(it) } ?: 0
        val expected = below - if (receiver) 1 else 0
        if (after != expected)
            return Result.Refused("the value at instruction $at is used as an expression as well " +
                "as stored; weave the method instead")
        // A right-hand side made only of pure instructions is planned as pure,
        // with no locals to carry.
        val pureStatement = (start until at).all { pure(instructions[it]) }
        if (pureStatement)
            return Result.Planned(Plan(start, at, receiver, pure = true, emptyList(), depth, below))
        // Anything else calls or reads state, and is planned only where the
        // method can be re-entered.
        if (!reentrant)
            return Result.Refused("the $name at instruction $at has a right-hand side that calls " +
                "or reads state, and a constructor or static initialiser cannot be re-entered to " +
                "compute it later: in one, such a node stands only with a pure right-hand side; " +
                "weave the call inside the right-hand side, or the constructor's root, instead")
        // Nor one partly under an exception handler: each handler lies wholly
        // inside the computation or apart from it.
        for ((s, e, h) in handlers) {
            // Try ends are exclusive, so a range ending at at + 1 still lies inside. A handler
            // counts as inside only if its try range and its handler start are both within
            // start..at.
            val inHandler = (s >= start && e <= at + 1 && h in start..at)
            val outside = e <= start || s > at
            if (!inHandler && !outside)
                return Result.Refused("the computation at instruction $at is under an exception " +
                    "handler; weave the method instead")
        }
        // Locals the computation assigns must not be read after the store.
        val written = (start until at).mapNotNull {
            val ins = instructions[it]
            when (ins) {
                is StoreInstruction -> ins.slot()
                is IncrementInstruction -> ins.slot()
                else -> null
            }
        }.toSet()
        // This compares positions only: a slot with no load maps to -1 and never blocks.
        if (written.any { (lastLoads[it] ?: -1) > at })
            return Result.Refused("a local the computation at instruction $at assigns is read " +
                "after it; weave the method instead")
        return Result.Planned(Plan(
            start, at, receiver, pure = false, written = written.toList(),
            depth = depth, below = below))
    }

    /** One store's plan: the node spans [start] through [node]. [receiver] is
     *  whether a field store's receiver sits below the computation, [pure]
     *  whether its right-hand side is pure, [written] the locals it assigns,
     *  [depth] the operand depth where it begins and [below] the stack depth
     *  it never goes beneath. */
    class Plan(val start: Int, val node: Int, val receiver: Boolean, val pure: Boolean,
               val written: List<Int>, val depth: Int = 0, val below: Int = 0)

    // Instructions that only move or compute values on the stack and in locals.
    private fun pure(ins: Instruction): Boolean = when (ins) {
        is NopInstruction, is ConstantInstruction, is LoadInstruction, is StoreInstruction,
        is IncrementInstruction, is ConvertInstruction -> true
        is StackInstruction -> true
        // Division and remainder throw on zero, so they are not pure.
        is OperatorInstruction -> ins.opcode() !in DIVIDES
        else -> false
    }

    // Each local's last load position, built once on first use.
    private val lastLoads by lazy {
        val map = HashMap<Int, Int>()
        for ((i, ins) in instructions.withIndex())
            // Iteration runs in order, so later loads overwrite earlier ones and each slot keeps
            // its highest load position.
            if (ins is LoadInstruction) map[ins.slot()] = i
        map
    }

    // Each handler's try range and handler start as instruction positions.
    private val handlers = code.exceptionHandlers().map { h ->
        Triple(graph.labels.getValue(h.tryStart()), graph.labels.getValue(h.tryEnd()),
            graph.labels.getValue(h.handler()))
    }

    private companion object {
        /**
         * Float and double division and remainder are left out because they do not throw on zero
         * under the JVM's rules.
         */
        val DIVIDES = setOf(Opcode.IDIV, Opcode.LDIV, Opcode.IREM, Opcode.LREM)
    }
}
