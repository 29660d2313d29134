package dev.marrow.weave.engine.sites

import java.lang.classfile.CodeModel
import java.lang.classfile.Instruction
import java.lang.classfile.Label
import java.lang.classfile.Opcode
import java.lang.classfile.TypeKind
import java.lang.classfile.instruction.BranchInstruction
import java.lang.classfile.instruction.ConstantInstruction
import java.lang.classfile.instruction.ConvertInstruction
import java.lang.classfile.instruction.FieldInstruction
import java.lang.classfile.instruction.IncrementInstruction
import java.lang.classfile.instruction.InvokeDynamicInstruction
import java.lang.classfile.instruction.InvokeInstruction
import java.lang.classfile.instruction.LabelTarget
import java.lang.classfile.instruction.LoadInstruction
import java.lang.classfile.instruction.LocalVariable
import java.lang.classfile.instruction.NewObjectInstruction
import java.lang.classfile.instruction.OperatorInstruction
import java.lang.classfile.instruction.StoreInstruction
import java.lang.classfile.instruction.TypeCheckInstruction
import java.lang.constant.ClassDesc
import java.lang.constant.DirectMethodHandleDesc

/**
 * Identifies a site by its role in a method body rather than by its instruction index.
 *
 * A site is remembered as the n-th of the instructions of its kind that match the same
 * member, local, condition form or lambda implementation, together with how many such
 * instructions there were. [keyOf] mints that key from one body, [locate] finds the site
 * again in another, and only believes the key when the body counts the same number.
 */
object SiteKeys {

    private const val BY_NAME = "name"
    private const val BY_TYPE = "type"

    /**
     * The key of the site at [at] in [code], or null when [at] is out of range or no
     * key picks the site out.
     *
     * Calls, delegations and field accesses are counted by the member they mention,
     * locals by name and type (or by type alone when no local of that name and type
     * exists), conditions by the read they test or otherwise by their opcode, and
     * creations by the lambda implementation they point at.
     */
    fun keyOf(code: Code, kind: SiteKind, member: MemberRef?, named: String?, valueType: String?, at: Int): Key? {
        // An out-of-range index has no key, and no lookups are made for it.
        if (at !in code.instructions.indices) return null
        return when (kind) {
            // The method itself is not a site inside its body, so it has no key.
            SiteKind.METHOD -> null

            SiteKind.CALL, SiteKind.DELEGATION, SiteKind.FIELD_READ, SiteKind.FIELD_WRITE -> {
                val ref = member ?: return null
                keyIn(code.population(kind, ref), at, null, null)
            }

            SiteKind.LOCAL_READ, SiteKind.LOCAL_WRITE -> {
                val type = valueType ?: return null
                // The local is counted by name only when the table has an entry with this exact
                // name and type. The chosen form travels in the key, so locate counts the same
                // population.
                val byName = named != null && code.locals
                    .any { it.name == named && it.descriptor == type }
                val source = if (byName) BY_NAME else BY_TYPE
                keyIn(code.locals(kind, source, named, type), at, null, source)
            }

            SiteKind.CONDITION -> {
                val branch = code.instructions[at]
                // GOTO and other non-IF branches are not conditions. Every IF opcode name, for
                // example IFEQ, IFNULL or IF_ICMPLT, starts with "IF".
                if (branch !is BranchInstruction || !branch.opcode().name.startsWith("IF")) return null
                val graph = code.graph ?: return null
                val producer = producerOf(code, graph, at)
                if (producer == null) {
                    // With no traceable read, the condition is counted among branches of the same
                    // opcode. Its name is stored in lowercase, for example "ifeq".
                    val comparison = branch.opcode().name.lowercase()
                    return keyIn(code.conditions(branch.opcode()), at, null, comparison)
                }
                val ref = memberOf(code.instructions[producer]) ?: return null
                // A descriptor starting with "(" is a method, so the read is counted as a call.
                // Otherwise it is a field get, and getter calls count with it.
                val reaches = code.population(accessKind(ref), ref)
                val ordinal = reaches.indexOf(producer)
                if (ordinal < 0) null else Key(ref, null, ordinal, reaches.size)
            }

            SiteKind.CREATION -> {
                val impl = implementationOf(code.instructions[at]) ?: return null
                keyIn(code.creations(impl), at, impl, null)
            }
        }
    }

    /**
     * Finds the site [site] describes in [code] by counting the same population its key
     * was minted from, or reports why it cannot be found.
     */
    fun locate(code: Code, site: SiteDescription): Found {
        val found: List<Int>
        val what: String
        when (site.kind) {
            SiteKind.METHOD -> return Found.Not("${site.method} is the method itself and has no key")

            SiteKind.CALL, SiteKind.DELEGATION, SiteKind.FIELD_READ, SiteKind.FIELD_WRITE -> {
                val member = site.member ?: return Found.Not("${site.site} names no member to find by")
                found = code.population(site.kind, member)
                what = describe(site.kind, member)
            }

            SiteKind.LOCAL_READ, SiteKind.LOCAL_WRITE -> {
                val type = site.valueType ?: return Found.Not("${site.site} names no type to find the local by")
                // A key minted by name is never re-counted by type. That would be a different
                // population, and its ordinal could point at another variable.
                if (site.keyForm == BY_NAME && code.locals
                        .none { it.name == site.named && it.descriptor == type })
                    return Found.Not("${site.method} installed here has no local named ${site.named} of type" +
                        " $type; the build found it by name")
                found = code.locals(site.kind, site.keyForm, site.named, type)
                val word = if (site.kind == SiteKind.LOCAL_READ) "reads" else "writes"
                val which = if (site.keyForm == BY_NAME) "of local ${site.named}" else "of a local of type $type"
                what = "$word $which"
            }

            SiteKind.CONDITION -> {
                val producer = site.keyMember
                if (producer == null) {
                    val keyForm = site.keyForm ?: return Found.Not("${site.site} has no form to find by")
                    val opcode = try {
                        // This undoes the lowercasing done in keyOf, so "ifeq" becomes IFEQ. A
                        // name Opcode does not know is reported instead of thrown.
                        Opcode.valueOf(keyForm.uppercase())
                    } catch (unknown: IllegalArgumentException) {
                        return Found.Not("${site.site} has an unknown form $keyForm")
                    }
                    found = code.conditions(opcode)
                    what = "conditions of the form $keyForm"
                } else {
                    val kind = accessKind(producer)
                    val reaches = code.population(kind, producer)
                    val whatReaches = describe(kind, producer)
                    // The condition is keyed by the read it tests, so the reads are counted the
                    // same way as a call or field site before the condition is looked for.
                    if (reaches.size != site.keyCount)
                        return Found.Not("${site.method} installed here has ${reaches.size} $whatReaches," +
                            " the build saw ${site.keyCount}")
                    // getOrNull also returns null for a negative ordinal, so a malformed key is
                    // reported and does not throw.
                    val reach = reaches.getOrNull(site.keyOrdinal)
                        ?: return Found.Not("${site.method} installed here has ${reaches.size} $whatReaches," +
                            " and the build's key names the ${site.keyOrdinal + 1}th")
                    val graph = code.graph
                        ?: return Found.Not("the stack of ${site.method} installed here could not be followed")
                    val condition = consumingCondition(code, graph, reach)
                        ?: return Found.Not("in ${site.method} installed here, no condition consumes what the" +
                            " ${ordinal(site.keyOrdinal)} of $whatReaches produces")
                    // keyOf keyed this condition by the first read traced back from it. A
                    // condition reached forward from this read may test two reads, so it is only
                    // accepted when tracing back from it lands on the same read again.
                    if (producerOf(code, graph, condition) != reach)
                        return Found.Not("in ${site.method} installed here, the condition consuming the " +
                            "${ordinal(site.keyOrdinal)} of $whatReaches is not keyed by it")
                    return Found.At(condition)
                }
            }

            SiteKind.CREATION -> {
                val keyMember = site.keyMember
                    ?: return Found.Not("${site.site} names no body to find the creation by")
                found = code.creations(keyMember)
                what = "creations of ${keyMember.display()}"
            }
        }
        // A matching count is what makes the ordinal trustworthy. If the body gained or lost a
        // matching instruction, the n-th could be a different site, so any mismatch is reported
        // rather than guessed at.
        if (found.size != site.keyCount)
            return Found.Not("${site.method} installed here has ${found.size} $what, the build saw ${site.keyCount}")
        val at = found.getOrNull(site.keyOrdinal)
            ?: return Found.Not("${site.method} installed here has ${found.size} $what, and the build's key names" +
                " the ${site.keyOrdinal + 1}th")
        return Found.At(at)
    }

    /** Where the key landed, or why it did not. */
    sealed interface Found {
        /** The site is at instruction index [instruction]. */
        class At(val instruction: Int) : Found
        /** The site was not found; [reason] says why. */
        class Not(val reason: String) : Found
    }

    /**
     * A site's role: the member or form it was counted by, its [ordinal] among the
     * matching instructions, and how many of them there were ([count]).
     */
    class Key(val member: MemberRef?, val form: String?, val ordinal: Int, val count: Int)

    /** One local variable as the table has it, with its slot and its scope as instruction indices. */
    class Local(val name: String, val descriptor: String, val slot: Int, val start: Int, val end: Int)

    /**
     * Index 0 reads as "first", and index 3 reads as "4th".
     */
    private fun ordinal(index: Int): String = when (index) {
        0 -> "first"
        1 -> "second"
        2 -> "third"
        else -> "${index + 1}th"
    }

    /** The key of [at] as the n-th of [population], or null when it is not among them. */
    private fun keyIn(population: List<Int>, at: Int, member: MemberRef?, form: String?): Key? {
        val ordinal = population.indexOf(at)
        return if (ordinal < 0) null else Key(member, form, ordinal, population.size)
    }

    /** The instructions of [kind] in this body that reach [member], counted once per body. */
    private fun Code.population(kind: SiteKind, member: MemberRef): List<Int> {
        // The kind is part of the cache key, so a call and a field read of the same member are
        // counted separately.
        val id = "$kind ${member.ownerInternalName}.${member.name}${member.descriptor}"
        return populations.getOrPut(id) { counted(kind, member) }
    }

    /** Field accesses also count calls of the field's bean-style getter or setter. */
    private fun Code.counted(kind: SiteKind, member: MemberRef): List<Int> {
        val body = instructions
        // Only the "get" and "set" prefixes are matched. For an int field count, these are
        // getCount with "()I" and setCount with "(I)V".
        val getter = "get" + member.name.replaceFirstChar { it.uppercase() }
        val setter = "set" + member.name.replaceFirstChar { it.uppercase() }
        return when (kind) {
            SiteKind.CALL -> body.indices.filter { i ->
                val invoke = body[i] as? InvokeInstruction ?: return@filter false
                invoke.owner().asInternalName() == member.ownerInternalName &&
                    invoke.name().equalsString(member.name) &&
                    invoke.type().equalsString(member.descriptor)
            }
            // Delegations are matched by owner and descriptor alone. The cast expects every index
            // from Allocations.delegations to be an invoke.
            SiteKind.DELEGATION -> Allocations.delegations(body).filter { i ->
                val ctor = body[i] as InvokeInstruction
                ctor.owner().asInternalName() == member.ownerInternalName &&
                    ctor.type().equalsString(member.descriptor)
            }
            SiteKind.FIELD_READ -> body.indices.filter { i ->
                when (val ins = body[i]) {
                    is FieldInstruction -> (ins.opcode() == Opcode.GETFIELD || ins.opcode() == Opcode.GETSTATIC) &&
                        ins.owner().asInternalName() == member.ownerInternalName &&
                        ins.name().equalsString(member.name)
                    is InvokeInstruction ->
                        ins.owner().asInternalName() == member.ownerInternalName &&
                        ins.name().equalsString(getter) &&
                        ins.type().equalsString("()" + member.descriptor)
                    else -> false
                }
            }
            SiteKind.FIELD_WRITE -> body.indices.filter { i ->
                when (val ins = body[i]) {
                    is FieldInstruction -> (ins.opcode() == Opcode.PUTFIELD || ins.opcode() == Opcode.PUTSTATIC) &&
                        ins.owner().asInternalName() == member.ownerInternalName &&
                        ins.name().equalsString(member.name)
                    is InvokeInstruction ->
                        ins.owner().asInternalName() == member.ownerInternalName &&
                        ins.name().equalsString(setter) &&
                        ins.type().equalsString("(" + member.descriptor + ")V")
                    else -> false
                }
            }
            else -> emptyList()
        }
    }

    /** What a kind counts, for the report of a site that moved on. */
    private fun describe(kind: SiteKind, member: MemberRef): String = when (kind) {
        // A call of <init> is reported as a construction, not a call.
        SiteKind.CALL -> if (member.name == "<init>") "constructions of ${member.display()}"
            else "calls of ${member.display()}"
        SiteKind.DELEGATION -> "delegations to ${member.display()}"
        SiteKind.FIELD_READ -> "reads of ${member.ownerInternalName.replace('/', '.')}.${member.name}"
        SiteKind.FIELD_WRITE -> "writes of ${member.ownerInternalName.replace('/', '.')}.${member.name}"
        else -> "reaches of ${member.display()}"
    }

    /** The reads or writes of a local, found by name or by type, counted once per body. */
    private fun Code.locals(kind: SiteKind, form: String?, named: String?, type: String): List<Int> {
        val id = "$kind $form $named $type"
        return populations.getOrPut(id) { touches(kind, form, named, type) }
    }

    /** By type, a slot only counts where the variable table, when there is one, covers it. */
    private fun Code.touches(kind: SiteKind, form: String?, named: String?, type: String): List<Int> {
        val body = instructions
        return body.indices.filter { i ->
            val ins = body[i]
            val touches = if (kind == SiteKind.LOCAL_READ) ins is LoadInstruction
                else ins is StoreInstruction || ins is IncrementInstruction
            if (!touches) return@filter false
            val slot = slotOf(ins) ?: return@filter false
            // By name, the table entry for this slot and name must carry the type. By type, a body
            // with no table counts every touch by inferred type. A body with a table only counts
            // slots the table covers at that index, so slots with no entry are left out.
            if (form == BY_NAME) debugLocalAt(i, slot, named)?.descriptor == type
            else if (locals.isEmpty() || debugLocalAt(i, slot, null) != null) typeOf(i, slot) == type
            else false
        }
    }

    private fun slotOf(ins: Instruction): Int? = when (ins) {
        is LoadInstruction -> ins.slot()
        is StoreInstruction -> ins.slot()
        is IncrementInstruction -> ins.slot()
        else -> null
    }

    /**
     * The variable table's entry for the slot at this site, or null when it has none.
     * A store also belongs to the variable whose scope starts right after it.
     */
    private fun Code.debugLocalAt(at: Int, slot: Int, name: String?): Local? =
        locals.firstOrNull { local ->
            (name == null || local.name == name) && local.slot == slot && (
                at < local.end && local.start <= at
                    || instructions[at] is StoreInstruction && at + 1 == local.start)
        }

    /**
     * The type of the local touched at [at]: from the variable table, else from what a
     * store is given, else from the instruction's own type kind.
     */
    private fun Code.typeOf(at: Int, slot: Int): String? {
        debugLocalAt(at, slot, null)?.let { return it.descriptor }
        val ins = instructions[at]
        if (ins is StoreInstruction) {
            // The first operand of a store is the value being stored. Its producer's type is more
            // precise than the store's type kind, for example a String rather than Object for an
            // astore. Negative ids name no instruction and are skipped.
            val producer = graph?.operandIds(at)?.firstOrNull()
            if (producer != null && producer >= 0) producedType(instructions[producer])?.let { return it }
        }
        return when (ins) {
            is LoadInstruction -> kindDescriptor(ins.typeKind())
            is StoreInstruction -> kindDescriptor(ins.typeKind())
            is IncrementInstruction -> "I"
            else -> null
        }
    }

    /** What an instruction leaves on the stack, when it leaves one. */
    private fun producedType(ins: Instruction): String? = when (ins) {
        is InvokeInstruction -> ins.typeSymbol().returnType().descriptorString().takeIf { it != "V" }
        is InvokeDynamicInstruction -> ins.typeSymbol().returnType().descriptorString().takeIf { it != "V" }
        is FieldInstruction -> ins.typeSymbol().descriptorString()
        is TypeCheckInstruction ->
            if (ins.opcode() == Opcode.CHECKCAST) ins.type().asSymbol().descriptorString() else "Z"
        is NewObjectInstruction -> ins.className().asSymbol().descriptorString()
        is ConstantInstruction -> when (val c = ins.constantValue()) {
            is String -> "Ljava/lang/String;"
            is ClassDesc -> "Ljava/lang/Class;"
            // ACONST_NULL gives no type here, so a store of null falls back to the store's own
            // type kind.
            null -> null
            else -> kindDescriptor(ins.typeKind())
        }
        is ConvertInstruction -> kindDescriptor(ins.toType())
        is OperatorInstruction -> kindDescriptor(ins.typeKind())
        else -> null
    }

    /**
     * asLoadable folds byte, short, char and boolean into INT, so all of these give "I". Anything
     * that is not int, long, float or double gives the Object descriptor.
     */
    private fun kindDescriptor(kind: TypeKind): String = when (kind.asLoadable()) {
        TypeKind.INT -> "I"
        TypeKind.LONG -> "J"
        TypeKind.FLOAT -> "F"
        TypeKind.DOUBLE -> "D"
        else -> "Ljava/lang/Object;"
    }

    /**
     * One method body: its instructions as a flat list, its local variable table with
     * scopes as instruction indices, its stack graph (null when it cannot be built),
     * and the populations counted in it so far.
     */
    class Code(private val model: CodeModel) {
        val instructions: List<Instruction>
        val locals: List<Local>

        /**
         * The graph is built at most once, on first use. A body NodeGraph rejects with
         * IllegalArgumentException gets null, and conditions then cannot be keyed or located here.
         */
        val graph: NodeGraph? by lazy {
            try {
                NodeGraph(model)
            } catch (malformed: IllegalArgumentException) {
                null
            }
        }
        /**
         * Populations are cached for the life of this Code. Their keys carry a kind, "if" or
         * "creation" prefix so different populations never share an entry.
         */
        internal val populations = HashMap<String, List<Int>>()

        init {
            val found = ArrayList<Instruction>()
            // A label stands for the index of the instruction that follows it.
            val labels = HashMap<Label, Int>()
            val variables = ArrayList<LocalVariable>()
            for (element in model.elementList()) {
                when (element) {
                    is LabelTarget -> labels[element.label()] = found.size
                    is Instruction -> found.add(element)
                    is LocalVariable -> variables.add(element)
                    else -> {}
                }
            }
            instructions = found
            locals = variables.mapNotNull { v ->
                val start = labels[v.startScope()] ?: return@mapNotNull null
                val end = labels[v.endScope()] ?: return@mapNotNull null
                Local(v.name().stringValue(), v.type().stringValue(), v.slot(), start, end)
            }
        }
    }

    private fun Code.conditions(opcode: Opcode): List<Int> =
        populations.getOrPut("if $opcode") { branches(opcode) }

    private fun Code.branches(opcode: Opcode): List<Int> = instructions.indices.filter { i ->
        val ins = instructions[i]
        ins is BranchInstruction && ins.opcode() == opcode
    }

    /**
     * The read (a call returning a value or a field get) whose value the instruction at
     * [at] consumes, traced back through conversions, operators and type checks.
     */
    private fun producerOf(code: Code, graph: NodeGraph, at: Int): Int? {
        for (id in graph.operandIds(at)) {
            trace(code, graph, id, 0)?.let { return it }
        }
        return null
    }

    private fun trace(code: Code, graph: NodeGraph, id: Int, depth: Int): Int? {
        // The trace goes at most nine steps deep through pass-through instructions. A negative id
        // names no instruction, so it ends the trace instead of being used as an index.
        if (id < 0 || depth > 8) return null
        val ins = code.instructions[id]
        // Constructor calls and void calls leave nothing for a condition to test, so they never
        // count as the read.
        val isRead = (ins is InvokeInstruction && !ins.name().equalsString("<init>")
            && ins.typeSymbol().returnType().descriptorString() != "V")
            || (ins is FieldInstruction && (ins.opcode() == Opcode.GETFIELD || ins.opcode() == Opcode.GETSTATIC))
        if (isRead) return id
        val passthrough = ins is ConvertInstruction || ins is OperatorInstruction
            || ins is TypeCheckInstruction
        if (!passthrough) return null
        // The first operand that traces to a read wins, so for a two-operand comparison the order
        // of operandIds decides which read keys it.
        for (operand in graph.operandIds(id)) trace(code, graph, operand, depth + 1)?.let { return it }
        return null
    }

    /** The condition fed by the read, followed through conversions, operators and type checks. */
    private fun consumingCondition(code: Code, graph: NodeGraph, producer: Int, depth: Int = 0): Int? {
        if (depth > 8) return null
        // Every consumer is tried in order, and the first IF branch reached, directly or through
        // pass-through instructions, is taken. The depth limit matches trace.
        for (consumer in graph.consumers(producer)) {
            val ins = code.instructions[consumer]
            if (ins is BranchInstruction && ins.opcode().name.startsWith("IF")) return consumer
            if (ins is ConvertInstruction || ins is OperatorInstruction || ins is TypeCheckInstruction) {
                consumingCondition(code, graph, consumer, depth + 1)?.let { return it }
            }
        }
        return null
    }

    private fun memberOf(ins: Instruction): MemberRef? = when (ins) {
        is InvokeInstruction -> MemberRef(
            ins.owner().asInternalName(), ins.name().stringValue(), ins.type().stringValue(),
            ins.opcode() == Opcode.INVOKESTATIC, ins.isInterface())
        is FieldInstruction -> MemberRef(
            ins.owner().asInternalName(), ins.name().stringValue(), ins.type().stringValue(),
            ins.opcode() == Opcode.GETSTATIC || ins.opcode() == Opcode.PUTSTATIC, false)
        else -> null
    }

    private fun accessKind(member: MemberRef): SiteKind =
        if (member.descriptor.startsWith("(")) SiteKind.CALL else SiteKind.FIELD_READ

    /**
     * The implementation method a LambdaMetafactory invokedynamic points at, or null
     * for any other instruction.
     */
    fun implementationOf(ins: Instruction): MemberRef? {
        if (ins !is InvokeDynamicInstruction) return null
        // Only LambdaMetafactory bootstraps count. Its second static argument, the first
        // DirectMethodHandleDesc, is the implementation method.
        if (ins.bootstrapMethod().owner().descriptorString() != "Ljava/lang/invoke/LambdaMetafactory;") return null
        val impl = ins.bootstrapArgs().filterIsInstance<DirectMethodHandleDesc>().firstOrNull() ?: return null
        // This turns a descriptor into an internal name, for example "Lp/Q;" into "p/Q".
        val owner = impl.owner().descriptorString().removePrefix("L").removeSuffix(";")
        return MemberRef(owner, impl.methodName(), impl.lookupDescriptor(),
            impl.kind() == DirectMethodHandleDesc.Kind.STATIC, impl.isOwnerInterface)
    }

    /** The lambda creations of this body whose implementation is [implementation], in order. */
    private fun Code.creations(implementation: MemberRef): List<Int> {
        val id = "creation ${implementation.ownerInternalName}.${implementation.name}${implementation.descriptor}"
        return populations.getOrPut(id) { made(implementation) }
    }

    private fun Code.made(implementation: MemberRef): List<Int> = instructions.indices.filter { i ->
        val impl = implementationOf(instructions[i]) ?: return@filter false
        impl.ownerInternalName == implementation.ownerInternalName &&
            impl.name == implementation.name && impl.descriptor == implementation.descriptor
    }
}
