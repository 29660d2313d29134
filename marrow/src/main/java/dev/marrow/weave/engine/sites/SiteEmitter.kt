/*
 * Rewrites chosen methods of one class so that their instructions call out through `invokedynamic`
 * to bootstrap methods on `Sites`, and reports which requested sites could not be placed. `emit`
 * works in three passes. First it checks each site against its method's instruction list,
 * relocating a site by key if it no longer matches, and plans node sites through `Regions`. Next
 * it probes a transformed copy of the class to read the verifier's frame at every lazy region
 * start. Last it hands each method that kept a site to `MethodCodeTransform`. Instruction
 * positions are ordinals counting only `Instruction` elements, so labels never shift them.
 */
package dev.marrow.weave.engine.sites

import dev.marrow.weave.WeaveExit
import dev.marrow.weave.bootstrap.FunctionalFactory
import dev.marrow.weave.bootstrap.Sites
import java.lang.classfile.Attributes
import java.lang.classfile.ClassFile
import java.lang.classfile.ClassModel
import java.lang.classfile.CodeBuilder
import java.lang.classfile.CodeElement
import java.lang.classfile.CodeTransform
import java.lang.classfile.Instruction
import java.lang.classfile.Label
import java.lang.classfile.MethodModel
import java.lang.classfile.MethodTransform
import java.lang.classfile.Opcode
import java.lang.classfile.TypeKind
import java.lang.classfile.attribute.StackMapFrameInfo
import java.lang.classfile.instruction.BranchInstruction
import java.lang.classfile.instruction.FieldInstruction
import java.lang.classfile.instruction.IncrementInstruction
import java.lang.classfile.instruction.InvokeDynamicInstruction
import java.lang.classfile.instruction.InvokeInstruction
import java.lang.classfile.instruction.LabelTarget
import java.lang.classfile.instruction.LoadInstruction
import java.lang.classfile.instruction.ReturnInstruction
import java.lang.classfile.instruction.StoreInstruction
import java.lang.classfile.instruction.SwitchCase
import java.lang.constant.ClassDesc
import java.lang.constant.ConstantDesc
import java.lang.constant.ConstantDescs.CD_Object
import java.lang.constant.ConstantDescs.CD_String
import java.lang.constant.ConstantDescs.CD_boolean
import java.lang.constant.ConstantDescs.CD_double
import java.lang.constant.ConstantDescs.CD_float
import java.lang.constant.ConstantDescs.CD_int
import java.lang.constant.ConstantDescs.CD_long
import java.lang.constant.ConstantDescs.CD_void
import java.lang.constant.DirectMethodHandleDesc
import java.lang.constant.DynamicCallSiteDesc
import java.lang.constant.MethodHandleDesc
import java.lang.constant.MethodTypeDesc
import java.lang.reflect.AccessFlag
import java.util.SortedSet
import java.util.TreeSet

/**
 * Rewrites the methods a build named so that each of their sites calls into [Sites] through an
 * `invokedynamic`.
 */
class SiteEmitter(private val classFile: ClassFile) {

    /**
     * One placed node as reported back: `liveIns` counts the restored locals plus the saved stack
     * entries, which is how many payload elements follow the first two; `region` is the node's
     * index among its method's lazy regions in start order, or -1 for an eager node; `resumeId` is
     * set only for lazy nodes.
     */
    data class Layout(
        val siteId: String,
        val eager: Boolean,
        val receiver: Boolean,
        val liveIns: Int,
        val region: Int,
        val resumeId: String?,
    )

    /**
     * What `emit` hands back: `bytes` is null when no method kept a site, `relocated` maps each
     * site the build described to the site found by its key, and `notes` holds one readable line
     * per kept relocation.
     */
    class Result(
        val bytes: ByteArray?,
        val broken: List<BrokenSite>,
        val layouts: List<Layout>,
        val relocated: Map<SiteDescription, SiteDescription> = emptyMap(),
        val notes: List<String> = emptyList(),
    )

    /** A local slot or a stack depth, with the verifier's type of the value there; `null` for a null. */
    internal class Restored(
        val slot: Int,
        val type: ClassDesc?,
    )

    /** The locals and the stack of one stack-map frame. */
    internal class FrameAt(
        val locals: List<Restored>,
        val stack: List<Restored>,
    )

    /** One node's plan together with the frame at its region's start. */
    internal class Lowering(val kind: SiteKind, val plan: Regions.Plan, val frame: FrameAt) {
        /**
         * A pure plan lowers eagerly, with its value passed through a site in place; any other
         * plan gets a region with a preamble and a resume point.
         */
        val eager: Boolean get() = plan.pure
        /**
         * Stays -1 for an eager node; `emit` numbers the lazy ones 0, 1, 2 in order of region
         * start, and that number is both element 0 of a resume payload and the case the
         * dispatcher's `tableswitch` takes.
         */
        var region = -1
        /**
         * Locals come in the frame's slot order, without `this` in an instance method; the payload
         * holds them first and the stack entries after them, and the dispatcher and the preamble
         * both rely on that order.
         */
        val restored: List<Restored> get() = frame.locals
        val stack: List<Restored> get() = frame.stack
    }

    /** What one method is rewritten with. */
    private class Placed(
        val sites: List<SiteDescription>, val dropped: Set<Int>, val delegation: Int,
        val lowerings: Map<Int, Lowering>, val instructions: List<Instruction>,
    )

    /** The reason a node cannot be lifted. */
    private class Unliftable(reason: String) : RuntimeException(reason)

    /** One method's sites after checking them against its code. */
    internal class Checked(
        val signature: String, val static: Boolean,
        val instructions: List<Instruction>, val delegation: Int,
        val dropped: Set<Int>, val ok: MutableList<SiteDescription>,
        val plans: Map<Int, Pair<SiteKind, Regions.Plan>>,
    ) {
        /** The region starts of the lazy nodes, in code order. */
        val starts: SortedSet<Int> = plans.values.filter { !it.second.pure }.mapTo(TreeSet()) { it.second.start }
    }

    /**
     * Sites are grouped by target method and checked against that method's instructions, and node
     * plans are made before any frame is probed. The class is transformed once, for every method
     * that kept a site. A failing site is reported under the site the build gave, even when the
     * relocated copy is the one that failed.
     */
    fun emit(model: ClassModel, sites: List<SiteDescription>): Result {
        val broken = ArrayList<BrokenSite>()
        val layouts = ArrayList<Layout>()
        val relocated = HashMap<SiteDescription, SiteDescription>()
        // The relocated site back to the site the build described.
        val givenOf = HashMap<SiteDescription, SiteDescription>()
        // For example, a site targeting `run` with descriptor `()V` goes into group "run()V",
        // which is then matched against each method's name joined to its type.
        val byMethod = sites.groupBy { it.targetName + it.targetDescriptor }
        val placed = HashMap<String, Placed>()
        val checked = ArrayList<Checked>()
        for ((method, group) in byMethod) {
            val target = model.methods().firstOrNull {
                (it.methodName().stringValue() + it.methodType().stringValue()) == method
            }
            if (target == null) {
                for (site in group) broken += BrokenSite(site, "${site.method} is not in the loaded class")
                continue
            }
            // Without a code attribute the instruction list is empty, so any site other than
            // METHOD fails the range test in `check`.
            val code = target.code().orElse(null)
            val instructions = code?.elementList()?.filterIsInstance<Instruction>() ?: emptyList()
            // Maps a constructor call's ordinal to the ordinal of its allocation; `construction`
            // reads it that way.
            val allocations = Allocations.of(instructions)
            val constructor = target.methodName().equalsString(INIT)
            val isStatic = target.flags().has(AccessFlag.STATIC)
            // Outside a constructor the delegation is -1, so the before-delegation test below can
            // never fire and the transform binds its guarded range at the method's start.
            val delegation = if (constructor) Allocations.delegation(instructions) else -1
            // Passed on to `Regions.plan`, which decides from it whether a region may be entered
            // again.
            val reentrant = !constructor && !target.methodName().equalsString(CLINIT)
            // Instructions that `check` removed along with a construction site.
            val dropped = HashSet<Int>()
            val ok = ArrayList<SiteDescription>()
            val plans = HashMap<Int, Pair<SiteKind, Regions.Plan>>()
            val refusedNodes = HashMap<Int, String>()
            // Built once per method and only when a site needs it.
            val regions = lazy { if (code != null) Regions(code) else null }
            // Only a keyed site whose first check failed ever forces this.
            val keyed = lazy { if (code != null) SiteKeys.Code(code) else null }
            for (given in group) {
                var site = given
                // For a constructor call `check` also marks the allocation and its `dup` in
                // `dropped` as a side effect.
                var reason = check(site, instructions, allocations, dropped, delegation)
                // A site that no longer matches is looked up again by its key, if it has one.
                if (reason != null && given.keyOrdinal >= 0) {
                    // A method with no code yields `Not`, whose reason replaces the first check's
                    // reason. A key that resolves to the same instruction keeps the first reason,
                    // because checking the same place again would fail the same way.
                    when (val found = keyed.value?.let { SiteKeys.locate(it, given) } ?: SiteKeys.Found.Not("${given.method} has no code")) {
                        is SiteKeys.Found.Not -> reason = found.reason
                        is SiteKeys.Found.At -> if (found.instruction != given.instruction) {
                            site = given.at(found.instruction)
                            reason = check(site, instructions, allocations, dropped, delegation)
                            if (reason == null) {
                                // Recorded only when the relocated site passes; `givenOf` lets a
                                // later frame failure still be reported under the site the build
                                // described.
                                relocated[given] = site
                                givenOf[site] = given
                            }
                        }
                    }
                }
                // METHOD sites stand at entry and DELEGATION sites at the delegation itself, so
                // only they are exempt. Outside constructors the delegation is -1, so the
                // comparison is always false.
                if (reason == null && site.kind != SiteKind.METHOD && site.kind != SiteKind.DELEGATION && site.instruction < delegation) {
                    reason = "instruction ${site.instruction} of ${site.method} is before the constructor's own delegation, where the instance is uninitialized; no site can stand there"
                }
                // All node sites at one instruction share one plan, so they must be of one kind.
                if (reason == null && SiteIds.isNode(site)) {
                    val at = site.instruction
                    val standing = plans[at]
                    // Example: a FIELD_READ site and a CALL site on the same invoke; whichever
                    // comes second is refused with "already stands as a field read" or "already
                    // stands as a call".
                    if (standing != null && standing.first != site.kind) {
                        reason = "instruction $at of ${site.method} already stands as a ${standing.first.name.lowercase().replace('_', ' ')}"
                    } else if (standing == null) {
                        // A refused node instruction is planned only once; later sites at it reuse
                        // the cached reason instead of rerunning the analysis.
                        val known = refusedNodes[at]
                        if (known != null) reason = known
                        else try {
                            // `plan` throws `Unliftable` rather than returning null, so a refusal
                            // reaches the catch below with its reason.
                            plans[at] = site.kind to plan(site, at, regions, reentrant)
                        } catch (refused: Unliftable) {
                            refusedNodes[at] = refused.message!!
                            reason = refused.message
                        }
                    }
                }
                if (reason == null) ok += site else {
                    // Dropping the relocation keeps `notes` to relocations whose site survived.
                    broken += BrokenSite(given, reason); relocated.remove(given)
                }
            }
            // Every found method is recorded here, even one whose sites all failed, so the later
            // pass sees each one.
            checked += Checked(method, isStatic, instructions, delegation, dropped, ok, plans)
        }
        // Frames at the region starts, for the methods that have lazy nodes.
        val probing = checked.filter { it.starts.isNotEmpty() }
        // Frames by method signature, then by region start ordinal; `reasonOf` holds a method's
        // probe failure, which becomes the reason its lazy nodes break.
        val framesOf = HashMap<String, Map<Int, FrameAt>>()
        val reasonOf = HashMap<String, String>()
        // The first attempt probes every method in one transformation of the class, and a single
        // `Unliftable` from it does not say which method failed, hence the retry below.
        if (probing.isNotEmpty()) try {
            framesOf.putAll(framesAt(model, probing))
        } catch (refused: Unliftable) {
            // Probe each method alone so one failing method does not refuse the others.
            if (probing.size == 1) reasonOf[probing.single().signature] = refused.message!!
            else for (one in probing) try {
                framesOf.putAll(framesAt(model, listOf(one)))
            } catch (alone: Unliftable) {
                reasonOf[one.signature] = alone.message!!
            }
        }
        for (one in checked) {
            val ok = one.ok
            // A method missing from `framesOf` gets no frames, so each of its lazy nodes breaks
            // below with the probe's reason.
            val frames = framesOf[one.signature] ?: emptyMap()
            val reason = reasonOf[one.signature]
            val lowerings = HashMap<Int, Lowering>()
            for ((at, planned) in one.plans) {
                val (kind, plan) = planned
                // A pure plan needs no frame, so it gets the empty `NOTHING` frame and always
                // lowers.
                val frame = if (plan.pure) NOTHING else frames[plan.start]
                // A lazy node lowers only where the verifier's stack depth agrees with the plan's.
                if (frame == null || !plan.pure && frame.stack.size != plan.depth) {
                    // Example: a plan expecting depth 2 where the verifier's frame holds one entry
                    // breaks with "has 1 entries, not 2"; a missing frame takes the probe's reason
                    // when there is one.
                    val soft = if (frame == null) reason ?: "the region's start has no frame"
                    else "the verifier's stack at the region's start has ${frame.stack.size} entries, not ${plan.depth}"
                    // Only the node sites at this instruction are broken.
                    val failing = ok.filter { it.instruction == at && SiteIds.isNode(it) }
                    ok.removeAll(failing)
                    // Each broken node site is reported under the description the build gave, and
                    // its relocation, if any, is withdrawn.
                    for (site in failing) {
                        val given = givenOf[site] ?: site
                        broken += BrokenSite(given, soft)
                        relocated.remove(given)
                    }
                    continue
                }
                lowerings[at] = Lowering(kind, plan, frame)
            }
            // `MethodCodeTransform.lazy` sorts the same way, so the number given here equals the
            // lowering's position in the dispatcher's switch.
            val lazy = lowerings.values.filterNot(Lowering::eager).sortedBy { it.plan.start }
            for ((index, lowering) in lazy.withIndex()) lowering.region = index
            for ((at, lowering) in lowerings) {
                // All node sites at one instruction share one lowering, so its layout is reported
                // once, under the first kept site there.
                val site = ok.first { it.instruction == at }
                layouts += Layout(
                    SiteIds.of(site), lowering.eager, lowering.plan.receiver,
                    lowering.restored.size + lowering.stack.size, lowering.region,
                    if (lowering.eager) null else SiteIds.resume(site),
                )
            }
            // A method whose sites all broke is left out, so the transform passes it through
            // untouched.
            if (ok.isNotEmpty()) placed[one.signature] = Placed(ok, one.dropped, one.delegation, lowerings, one.instructions)
        }
        val notes = relocated.map { (given, site) ->
            "${given.site} from ${given.origin}: resolved by key at instruction ${site.instruction}; the build saw it at ${given.instruction}"
        }
        // Without any placed method the class is not rebuilt at all.
        if (placed.isEmpty()) return Result(null, broken, layouts, relocated, notes)
        val bytes = classFile.transformClass(model) { builder, element ->
            val here = (element as? MethodModel)?.let { placed[it.methodName().stringValue() + it.methodType().stringValue()] }
            if (element is MethodModel && here != null) {
                builder.transformMethod(element, MethodTransform.transformingCode(MethodCodeTransform(element, here)))
            } else builder.with(element)
        }
        return Result(bytes, broken, layouts, relocated, notes)
    }

    /** The plan for the node at [at], or [Unliftable] with the reason there is none. */
    private fun plan(site: SiteDescription, at: Int, regions: Lazy<Regions?>, reentrant: Boolean): Regions.Plan {
        // A local read needs no region analysis: its plan is built from the instruction alone, and
        // `Regions` is not built for it.
        if (site.kind == SiteKind.LOCAL_READ) return Regions.Plan(at, at, false, true, emptyList())
        // Building `Regions` throws `IllegalArgumentException` when the operand stack cannot be
        // followed; turning it into `Unliftable` lets `emit` report and cache it as the node's
        // reason.
        val graph = try { regions.value ?: throw Unliftable("${site.method} has no code") }
        catch (malformed: IllegalArgumentException) {
            throw Unliftable("the stack of ${site.method} could not be followed: ${malformed.message}")
        }
        return when (val planned = graph.plan(at, site.kind, reentrant)) {
            is Regions.Result.Refused -> throw Unliftable(planned.reason)
            is Regions.Result.Planned -> planned.plan
        }
    }

    /**
     * The frame at each region start, read off a probe of the class.
     *
     * The probe puts a jump to the next instruction before every region start, so the stack map
     * gets a frame right there. Each earlier start shifts the later ones by one instruction.
     */
    private fun framesAt(model: ClassModel, regions: List<Checked>): Map<String, Map<Int, FrameAt>> {
        // The methods to probe, by the same name-plus-type key `emit` uses.
        val wanted = regions.associateBy { it.signature }
        val probed = try {
            // Any `RuntimeException` from building the probed class, including a failure to
            // compute its stack map, becomes `Unliftable` so `emit` can retry each method alone.
            classFile.transformClass(model) { builder, element ->
                val one = (element as? MethodModel)?.let { wanted[it.methodName().stringValue() + it.methodType().stringValue()] }
                if (element is MethodModel && one != null) {
                    builder.transformMethod(element, MethodTransform.transformingCode(object : CodeTransform {
                        // Counts only `Instruction` elements, as `emit` does, starting at -1 so
                        // the first instruction is 0.
                        private var ordinal = -1

                        override fun accept(code: CodeBuilder, part: CodeElement) {
                            if (part is Instruction) {
                                ordinal++
                                if (ordinal in one.starts) {
                                    // A `goto` to the very next instruction changes no behavior,
                                    // but it makes that instruction a branch target, and a stack
                                    // map holds a frame at every branch target.
                                    val here = code.newLabel()
                                    code.goto_(here)
                                    code.labelBinding(here)
                                }
                            }
                            code.with(part)
                        }
                    }))
                } else builder.with(element)
            }
        } catch (failure: RuntimeException) {
            throw Unliftable("the frame at the region's start could not be computed: ${failure.message}")
        }
        val framesOf = HashMap<String, Map<Int, FrameAt>>()
        // The probe is read back from its bytes so the stack-map table the library wrote can be
        // inspected.
        for (method in classFile.parse(probed).methods()) {
            val one = wanted[method.methodName().stringValue() + method.methodType().stringValue()] ?: continue
            val code = method.code().orElseThrow()
            // Each label maps to the number of instructions before it, which is the ordinal of the
            // instruction the label stands before.
            val at = HashMap<Label, Int>()
            var ordinal = 0
            for (element in code.elementList()) {
                if (element is LabelTarget) at[element.label()] = ordinal else if (element is Instruction) ordinal++
            }
            // Without a stack-map table there is no frame to read, so the method cannot be
            // lowered.
            val table = code.findAttribute(Attributes.stackMapTable()).orElse(null)
                ?: throw Unliftable("the region's start has no frame")
            val frames = HashMap<Int, StackMapFrameInfo>()
            for (entry in table.entries()) {
                // Frame entries whose label is not bound in the code element list are ignored.
                at[entry.target()]?.let { frames[it] = entry }
            }
            val crossed = HashMap<Int, FrameAt>()
            for ((index, start) in one.starts.withIndex()) {
                // The label sits after this start's own `goto` and after one `goto` for each
                // earlier start. Example: starts {3, 7}. Start 3 has `goto` at 3, so the original
                // instruction is at 4. Start 7 is pushed to 8 by the first `goto`, gets its own
                // `goto` there, and lands at 9, which is 7 + 1 + 1.
                val frame = frames[start + index + 1] ?: throw Unliftable("the region's start has no frame")
                // The frame is stored under the original ordinal, which is the key `emit` looks up
                // through the plan's start.
                crossed[start] = frameOf(frame, one.static)
            }
            framesOf[one.signature] = crossed
        }
        return framesOf
    }

    /**
     * The frame in the engine's own terms: locals by slot, with `Top` entries skipped and `this`
     * left out of an instance method, and the stack by depth.
     */
    private fun frameOf(frame: StackMapFrameInfo, isStatic: Boolean): FrameAt {
        val locals = ArrayList<Restored>()
        // `slot` tracks the real local slot, while the frame lists one entry per value.
        var slot = 0
        for (local in frame.locals()) {
            var size = 1
            // A `Top` entry names an unusable slot; it is skipped but still takes one slot.
            if (local == StackMapFrameInfo.SimpleVerificationTypeInfo.TOP) {
                slot++
                continue
            }
            val type: ClassDesc? = when (local) {
                StackMapFrameInfo.SimpleVerificationTypeInfo.INTEGER -> CD_int
                StackMapFrameInfo.SimpleVerificationTypeInfo.FLOAT -> CD_float
                // In a stack-map frame a long or double local is one entry covering two slots, so
                // the next entry's slot is two further on.
                StackMapFrameInfo.SimpleVerificationTypeInfo.LONG -> { size = 2; CD_long }
                StackMapFrameInfo.SimpleVerificationTypeInfo.DOUBLE -> { size = 2; CD_double }
                StackMapFrameInfo.SimpleVerificationTypeInfo.NULL -> null
                StackMapFrameInfo.SimpleVerificationTypeInfo.UNINITIALIZED_THIS ->
                    throw Unliftable("the region's start is before the instance is initialized")
                is StackMapFrameInfo.ObjectVerificationTypeInfo -> local.classSymbol()
                is StackMapFrameInfo.UninitializedVerificationTypeInfo ->
                    throw Unliftable("the region's start holds an uninitialized object")
                else -> throw Unliftable("the region's start holds a local of an unknown kind")
            }
            // Slot 0 of an instance method holds `this`, which is left out. Example: an instance
            // method with locals (long, int) yields Restored(1, long) and Restored(3, int).
            if (slot != 0 || isStatic) locals += Restored(slot, type)
            slot += size
        }
        // Stack entries are numbered by depth from the bottom; a long is one entry here, and
        // `kindOf` later gives it a two-slot local when it is spilled.
        val stack = frame.stack().mapIndexed { index, entry ->
            val type: ClassDesc? = when (entry) {
                StackMapFrameInfo.SimpleVerificationTypeInfo.INTEGER -> CD_int
                StackMapFrameInfo.SimpleVerificationTypeInfo.FLOAT -> CD_float
                StackMapFrameInfo.SimpleVerificationTypeInfo.LONG -> CD_long
                StackMapFrameInfo.SimpleVerificationTypeInfo.DOUBLE -> CD_double
                StackMapFrameInfo.SimpleVerificationTypeInfo.NULL -> null
                is StackMapFrameInfo.ObjectVerificationTypeInfo -> entry.classSymbol()
                else -> throw Unliftable("the region stands on an uninitialized object")
            }
            Restored(index, type)
        }
        return FrameAt(locals, stack)
    }

    /** One site's agreement with the method it names, before the class is touched; `null` when it agrees. */
    private fun check(site: SiteDescription, instructions: List<Instruction>, allocations: Map<Int, Int>, dropped: MutableSet<Int>, delegation: Int): String? {
        // A METHOD site stands at method entry and names no instruction.
        if (site.kind == SiteKind.METHOD) return null
        val at = site.instruction
        // Example: a method with 5 instructions has ordinals 0 to 4, so a site at 5 is refused
        // with that count.
        if (at !in instructions.indices) return "${site.method} has ${instructions.size} instructions and the site was at $at"
        val ins = instructions[at]
        val expected = site.member
        return when (site.kind) {
            // A call must match owner, name and descriptor exactly; only a constructor call is
            // checked further.
            SiteKind.CALL ->
                if (ins is InvokeInstruction && expected != null &&
                    ins.owner().asInternalName() == expected.ownerInternalName &&
                    ins.name().equalsString(expected.name) &&
                    ins.type().equalsString(expected.descriptor)
                ) {
                    if (ins.name().equalsString(INIT)) construction(site, at, instructions, allocations, dropped) else null
                } else "instruction $at of ${site.method} is ${describe(ins)}, not a call of ${expected?.display()}"
            // Besides owner and descriptor, only the `<init>` name is required, and the ordinal
            // must be the delegation `Allocations.delegation` found.
            SiteKind.DELEGATION ->
                if (ins is InvokeInstruction && expected != null &&
                    ins.name().equalsString(INIT) && at == delegation &&
                    ins.owner().asInternalName() == expected.ownerInternalName &&
                    ins.type().equalsString(expected.descriptor)
                ) null else "instruction $at of ${site.method} is ${describe(ins)}, not the constructor's delegation to ${expected?.display()}"
            SiteKind.FIELD_READ ->
                // A read is either the field access itself or a no-argument call on the same owner.
                if (ins is FieldInstruction && expected != null &&
                    (ins.opcode() == Opcode.GETFIELD || ins.opcode() == Opcode.GETSTATIC) &&
                    ins.owner().asInternalName() == expected.ownerInternalName &&
                    ins.name().equalsString(expected.name)
                ) null else if (ins is InvokeInstruction && expected != null && ins.owner().asInternalName() == expected.ownerInternalName &&
                    ins.typeSymbol().parameterCount() == 0) null
                else "instruction $at of ${site.method} is ${describe(ins)}, not a read of ${expected?.display()}"
            SiteKind.FIELD_WRITE ->
                // A write is either the field access itself or a one-argument call on the same owner.
                if (ins is FieldInstruction && expected != null &&
                    (ins.opcode() == Opcode.PUTFIELD || ins.opcode() == Opcode.PUTSTATIC) &&
                    ins.owner().asInternalName() == expected.ownerInternalName &&
                    ins.name().equalsString(expected.name)
                ) null else if (ins is InvokeInstruction && expected != null && ins.owner().asInternalName() == expected.ownerInternalName &&
                    ins.typeSymbol().parameterCount() == 1) null
                else "instruction $at of ${site.method} is ${describe(ins)}, not a write of ${expected?.display()}"
            // Any load or store opcode is accepted; the local's name is used only in the message.
            SiteKind.LOCAL_READ -> if (ins is LoadInstruction) null else "instruction $at of ${site.method} is ${describe(ins)}, not a read of local ${site.named}"
            SiteKind.LOCAL_WRITE -> if (ins is StoreInstruction || ins is IncrementInstruction) null else "instruction $at of ${site.method} is ${describe(ins)}, not a write of local ${site.named}"
            // Opcode names beginning with "IF" cover the conditional branches such as IFEQ,
            // IF_ICMPLT and IFNULL; GOTO and switches are refused.
            SiteKind.CONDITION -> if (ins is BranchInstruction && ins.opcode().name.startsWith("IF")) null else "instruction $at of ${site.method} is ${describe(ins)}, not a condition"
            // A refusal from `FunctionalFactory` takes precedence; `creationOf` runs only when
            // that returns null.
            SiteKind.CREATION -> when (ins) {
                is InvokeDynamicInstruction -> FunctionalFactory.refusal(ins) ?: creationOf(site, ins)
                else -> "instruction $at of ${site.method} is ${describe(ins)}, not a function creation"
            }
            SiteKind.METHOD -> null
        }
    }

    /** Whether the function creation at the site makes the member the site names; carriers are not checked. */
    private fun creationOf(site: SiteDescription, ins: InvokeDynamicInstruction): String? {
        // With no member named, the creation is accepted as it stands.
        val member = site.member ?: return null
        if (site.carrier) return null
        // For a lambda-metafactory bootstrap, argument 0 is the erased method type of the
        // interface method, and the call site's return type is the interface made. Example: a
        // `Runnable` lambda has name `run`, method type `()V` and return `Ljava/lang/Runnable;`,
        // which matches a member `run ()V` owned by `java/lang/Runnable`.
        val sam = ins.bootstrapArgs()[0] as MethodTypeDesc
        val made = ins.typeSymbol().returnType().descriptorString()
        if (ins.name().equalsString(member.name) && sam.descriptorString() == member.descriptor &&
            made == "L${member.ownerInternalName};") return null
        return "instruction ${site.instruction} of ${site.method} creates " +
            "${made.removePrefix("L").removeSuffix(";").replace('/', '.')}.${ins.name().stringValue()}" +
            "${sam.descriptorString()}, not ${member.display()}"
    }

    /**
     * A constructor call stands only on an allocation of its own followed by `dup`; both are then
     * dropped from the rewritten code.
     */
    private fun construction(site: SiteDescription, at: Int, instructions: List<Instruction>, allocations: Map<Int, Int>, dropped: MutableSet<Int>): String? {
        // The construction shape is `new C; dup; arguments; invokespecial C.<init>`, and
        // `allocated` is the `new`.
        val allocated = allocations[at]
        if (allocated != null) {
            val next = instructions.getOrNull(allocated + 1)
            return if (next?.opcode() == Opcode.DUP) {
                // Both are dropped because `emitInner` turns the constructor call into a site that
                // itself returns the new instance.
                dropped.add(allocated)
                dropped.add(allocated + 1)
                null
            } else "the allocation at $allocated of ${site.method} is not followed by dup, a shape the engine does not read rather than one it guesses at"
        }
        return "instruction $at of ${site.method} is a constructor call with no allocation of its own — a chained or inherited constructor — and no site can stand on it"
    }

    /**
     * Message fragments such as "a call of java.lang.String.length()I"; other instructions are
     * named by their lowercased opcode, such as "iload".
     */
    private fun describe(ins: Instruction): String = when (ins) {
        is InvokeInstruction -> "a call of ${ins.owner().asInternalName().replace('/', '.')}.${ins.name().stringValue()}${ins.type().stringValue()}"
        is FieldInstruction -> "an access of ${ins.owner().asInternalName().replace('/', '.')}.${ins.name().stringValue()}"
        else -> ins.opcode().name.lowercase()
    }

    /**
     * Rewrites one method: the entry site, the resume dispatcher, each site at its instruction, and
     * the handler that turns a [WeaveExit] into a return.
     */
    private class MethodCodeTransform(method: MethodModel, placed: Placed) : CodeTransform {
        private val sites = placed.sites
        private val dropped = placed.dropped
        private val delegation = placed.delegation
        private val lowerings = placed.lowerings
        private val instructions = placed.instructions
        /**
         * All sites at one ordinal form one group and share one `invokedynamic`, whose id comes
         * from the group's first site.
         */
        private val byOrdinal = sites.filter { it.kind != SiteKind.METHOD }.groupBy { it.instruction }
        private val entry = sites.filter { it.kind == SiteKind.METHOD }
        /**
         * `emit` places only methods with at least one kept site, so this holds for every
         * transform it builds.
         */
        private val guarded = sites.isNotEmpty()
        private val descriptor = MethodTypeDesc.ofDescriptor(method.methodType().stringValue())
        private val isStatic = method.flags().has(AccessFlag.STATIC)
        private val owner = method.parent().get().thisClass().asSymbol()
        /**
         * Sorted as in `emit`, so an entry's index equals its region number.
         */
        private val lazy = lowerings.values.filterNot(Lowering::eager).sortedBy { it.plan.start }
        /**
         * Keyed by region start; a lowering whose region starts at its node is left out of this
         * map.
         */
        private val startsAt = lowerings.values.filter { it.plan.start != it.plan.node }.associateBy { it.plan.start }
        /**
         * The id the dispatcher passes to `Sites.resume`; it is empty when the method has no site.
         */
        private val resumeId = sites.firstOrNull()?.let(SiteIds::resume).orEmpty()
        private val constructor = method.methodName().equalsString(INIT)
        /**
         * Only a constructor with an entry site reports its completion before each return and on a
         * throw.
         */
        private val returning = constructor && entry.isNotEmpty()
        private val returningId = entry.firstOrNull()?.let(SiteIds::returning).orEmpty()

        /**
         * Counted like `emit`'s ordinals, so `dropped`, `byOrdinal` and `lowerings` keys line up
         * with the instructions seen here.
         */
        private var ordinal = -1
        private var start: Label? = null
        private var end: Label? = null
        /**
         * Local slot of the resuming flag; it stays -1 when no dispatcher was emitted, which
         * `atEnd` checks before testing the flag.
         */
        private var resuming = -1
        /**
         * Local slot of the resume payload, an `Object[]` laid out as the companion's payload
         * constants describe.
         */
        private var payload = -1
        /**
         * Per lazy lowering: the resume point, and the label the preamble jumps to after an answer
         * other than `CONTINUE`.
         */
        private val resumeAt = HashMap<Lowering, Label>()
        private val after = HashMap<Lowering, Label>()
        /**
         * Per lazy lowering with a stack: one local per stack entry, of that entry's kind.
         */
        private val spills = HashMap<Lowering, IntArray>()
        /**
         * One reference local shared by all regions, holding the answer while the stack below it
         * is rebuilt.
         */
        private var answer = -1
        /**
         * One scratch local per value type, reused by every eager node that has a receiver.
         */
        private val values = HashMap<ClassDesc, Int>()
        private var delegationOperands: List<ClassDesc>? = null

        /**
         * The dispatcher comes first, so a resumed call skips the entry site; in a constructor it
         * also runs before the delegation, while the guarded range and the entry site start after
         * the delegation.
         */
        override fun atStart(builder: CodeBuilder) {
            if (lazy.isNotEmpty()) emitDispatcher(builder)
            if (guarded) {
                start = builder.newLabel()
                end = builder.newLabel()
                // In a constructor the guarded range starts after the delegation.
                if (delegation < 0) builder.labelBinding(start!!)
            }
            if (delegation < 0) entry.firstOrNull()?.let { emitEntry(builder, it) }
        }

        /**
         * Asks whether this call resumes a region; if so, restores the region's locals and stack
         * from the payload and jumps to the region's resume point.
         */
        private fun emitDispatcher(builder: CodeBuilder) {
            // Allocated only when the method has lazy regions; `node` and `atEnd` read these
            // slots.
            resuming = builder.allocateLocal(TypeKind.INT)
            payload = builder.allocateLocal(TypeKind.REFERENCE)
            // Both locals are set before any branch, so they hold a value on every path, including
            // the normal one where nothing resumes.
            builder.iconst_0().istore(resuming).aconst_null().astore(payload)
            val skip = builder.newLabel()
            val normal = builder.newLabel()
            val resume = bootstrap("resume", PLAIN_BSM)
            // `Sites.resume` takes no dynamic arguments and returns the payload, or null when this
            // call is not a resume.
            builder.invokedynamic(DynamicCallSiteDesc.of(resume, "weave", MethodTypeDesc.of(CD_Object.arrayType()), arg(resumeId)))
            builder.dup()
            builder.ifnull(skip)
            // Element 0 of the payload is the region to resume.
            builder.astore(payload).iconst_1().istore(resuming)
            // Element 0 is the boxed region number, unboxed to an int for the switch.
            builder.aload(payload).iconst_0().aaload().checkcast(CD_Integer).invokevirtual(CD_Integer, "intValue", MethodTypeDesc.of(CD_int))
            val restore = lazy.associateWith { builder.newLabel() }
            for (lowering in lazy) {
                resumeAt[lowering] = builder.newLabel()
                if (lowering.stack.isNotEmpty()) {
                    // Spill slots are made here, before the switch, so `preamble` can reuse them;
                    // `answer` is allocated once and only if some region has a stack.
                    spills[lowering] = IntArray(lowering.stack.size) { builder.allocateLocal(kindOf(lowering.stack[it])) }
                    if (answer < 0) answer = builder.allocateLocal(TypeKind.REFERENCE)
                }
            }
            // Example: three lazy regions give cases 0, 1 and 2; any other number takes the
            // default and runs the method normally.
            builder.tableswitch(0, lazy.size - 1, normal, lazy.map { SwitchCase.of(it.region, restore.getValue(it)) })
            for (lowering in lazy) {
                builder.labelBinding(restore.getValue(lowering))
                for ((index, local) in lowering.restored.withIndex()) {
                    val type = local.type
                    // The verifier typed this local as null, so it is reset to null rather than
                    // read; its payload element is skipped and the indices stay aligned.
                    if (type == null) {
                        builder.aconst_null(); builder.astore(local.slot); continue
                    }
                    // Example: a region with two locals and one stack entry reads its locals from
                    // payload elements 2 and 3 and its stack entry from element 4.
                    builder.aload(payload).loadConstant(PAYLOAD_LOCALS + index).aaload()
                    unbox(builder, type)
                    builder.storeLocal(TypeKind.from(type), local.slot)
                }
                for ((index, entry) in lowering.stack.withIndex()) {
                    val type = entry.type
                    if (type == null) {
                        // A null-typed stack entry is pushed as null, again skipping its payload
                        // element.
                        builder.aconst_null(); continue
                    }
                    builder.aload(payload).loadConstant(PAYLOAD_LOCALS + lowering.restored.size + index).aaload()
                    unbox(builder, type)
                }
                // With locals and stack rebuilt, control enters the region at the resume point
                // bound by `preamble`.
                builder.goto_(resumeAt.getValue(lowering))
            }
            // When no resume happened, the null result of `Sites.resume` is still on the stack.
            builder.labelBinding(skip)
            builder.pop()
            builder.labelBinding(normal)
        }

        override fun accept(builder: CodeBuilder, element: CodeElement) {
            if (element !is Instruction) {
                builder.with(element); return
            }
            ordinal++
            // The constructor's delegation: the guarded range and the entry site begin after it.
            if (ordinal == delegation) {
                // `delegationOperands` records the delegation's parameter types.
                val op = element as InvokeInstruction
                delegationOperands = op.typeSymbol().parameterList()
                // A delegation with sites reports its operands first; otherwise the call is copied
                // as it is.
                byOrdinal[ordinal]?.let { emitDelegation(builder, op, it) } ?: builder.with(element)
                if (guarded) builder.labelBinding(start!!)
                entry.firstOrNull()?.let { emitEntry(builder, it) }
                return
            }
            // Reported just before the return instruction, so the report sees the locals as they
            // end up.
            if (returning && element is ReturnInstruction) emitReturning(builder, true)
            // Only the allocation and `dup` of a constructor call lifted by `check` are skipped
            // here.
            if (ordinal in dropped) return
            // The preamble goes before the instruction at a region start, so the region's first
            // instruction follows the resume point.
            startsAt[ordinal]?.let { preamble(builder, it) }
            val here = byOrdinal[ordinal]
            val lowering = lowerings[ordinal]
            when {
                lowering != null && here != null -> node(builder, element, lowering, here)
                here == null -> builder.with(element)
                else -> emitInner(builder, element, here)
            }
        }

        /** Reports the delegation's operands and passes the ones handed back on to the delegation. */
        private fun emitDelegation(builder: CodeBuilder, ins: InvokeInstruction, group: List<SiteDescription>) {
            val params = ins.typeSymbol().parameterList()
            site(builder, "operands", PLAIN_BSM, MethodTypeDesc.of(CD_Object.arrayType(), params), group)
            val made = builder.allocateLocal(TypeKind.REFERENCE)
            builder.astore(made)
            for ((i, p) in params.withIndex()) {
                builder.aload(made).loadConstant(i).aaload()
                unbox(builder, p)
            }
            builder.with(ins)
        }

        /**
         * The handler code comes after `end`, so it lies outside the range it guards.
         */
        override fun atEnd(builder: CodeBuilder) {
            if (!guarded) return
            val end = end!!
            builder.labelBinding(end)
            val handler = builder.newLabel()
            builder.labelBinding(handler)
            // While resuming, the exit is passed on rather than returned.
            if (resuming >= 0) {
                val own = builder.newLabel()
                // A nonzero flag means this call is a resume, so the `WeaveExit` is rethrown to
                // the code that started the resume.
                builder.iload(resuming).ifeq(own)
                builder.athrow()
                builder.labelBinding(own)
            }
            // The exit's `value` field holds what the method returns, unboxed or cast to its
            // return type.
            builder.getfield(CD_WeaveExit, "value", CD_Object)
            val returned = descriptor.returnType()
            if (returned == CD_void) {
                builder.pop(); builder.return_()
            }
            else {
                unbox(builder, returned); builder.return_(TypeKind.from(returned))
            }
            // The `WeaveExit` entry is added before the catch-all, and handlers are tried in table
            // order, so an exit still becomes a return rather than a failed-completion report.
            builder.exceptionCatch(start!!, end, handler, CD_WeaveExit)
            // A constructor that throws reports that it did not complete, then rethrows.
            if (returning) {
                val failing = builder.newLabel()
                // The thrown value stays on the stack under the report, which pops its own result,
                // and is then rethrown.
                builder.labelBinding(failing)
                emitReturning(builder, false)
                builder.athrow()
                builder.exceptionCatchAll(start!!, end, failing)
            }
        }

        /** Reports a constructor's completion with `this`, its parameters and whether it completed. */
        private fun emitReturning(builder: CodeBuilder, completed: Boolean) {
            // Loads `this` and every parameter from slot 0 up, then the completion flag. Example:
            // for `<init>(JLjava/lang/String;)V`, `this` comes from slot 0, the long from slot 1
            // and the String from slot 3, followed by 1 or 0.
            val params = ArrayList<ClassDesc>()
            params.add(owner)
            params.addAll(descriptor.parameterList())
            var slot = 0
            for (p in params) {
                builder.loadLocal(TypeKind.from(p), slot)
                slot += TypeKind.from(p).slotSize()
            }
            if (completed) builder.iconst_1() else builder.iconst_0()
            params.add(CD_int)
            val decide = bootstrap("decide", PLAIN_BSM)
            builder.invokedynamic(DynamicCallSiteDesc.of(decide, "weave", MethodTypeDesc.of(CD_Object, params), arg(returningId)))
            // The report's result is not used.
            builder.pop()
        }

        /**
         * The method's own site, asked with the receiver and arguments. `CONTINUE` runs the body;
         * anything else is returned as the method's value, or, in a constructor, is an array whose
         * elements replace the arguments.
         */
        private fun emitEntry(builder: CodeBuilder, site: SiteDescription) {
            // The receiver, if any, and the arguments are read from their slots in order, with
            // longs and doubles taking two slots each.
            val params = ArrayList<ClassDesc>()
            if (!isStatic) params.add(owner)
            params.addAll(descriptor.parameterList())
            var slot = 0
            for (p in params) {
                builder.loadLocal(TypeKind.from(p), slot)
                slot += TypeKind.from(p).slotSize()
            }
            // A constructor returns void, so an answer other than `CONTINUE` is read as an array
            // of new arguments.
            if (constructor) {
                val asCame = builder.newLabel()
                val done = builder.newLabel()
                val decide = bootstrap("decide", PLAIN_BSM)
                builder.invokedynamic(DynamicCallSiteDesc.of(decide, "weave", MethodTypeDesc.of(CD_Object, params), arg(SiteIds.of(site))))
                builder.dup()
                builder.getstatic(CD_Sites, "CONTINUE", CD_Object)
                builder.if_acmpeq(asCame)
                builder.checkcast(CD_Object.arrayType())
                val made = builder.allocateLocal(TypeKind.REFERENCE)
                builder.astore(made)
                // Element 0 is skipped and the arguments fill slots from 1, after `this`. Example:
                // for `(IJ)`, element 1 goes to slot 1 and element 2 to slots 2 and 3.
                var at = 1
                for ((index, type) in descriptor.parameterList().withIndex()) {
                    builder.aload(made).loadConstant(index + 1).aaload()
                    unbox(builder, type)
                    builder.storeLocal(TypeKind.from(type), at)
                    at += TypeKind.from(type).slotSize()
                }
                builder.goto_(done)
                builder.labelBinding(asCame)
                builder.pop()
                builder.labelBinding(done)
                return
            }
            val keep = builder.newLabel()
            val decide = bootstrap("decide", PLAIN_BSM)
            builder.invokedynamic(DynamicCallSiteDesc.of(decide, "weave", MethodTypeDesc.of(CD_Object, params), arg(SiteIds.of(site))))
            builder.dup()
            builder.getstatic(CD_Sites, "CONTINUE", CD_Object)
            // `CONTINUE` is compared by identity.
            builder.if_acmpeq(keep)
            val returned = descriptor.returnType()
            if (returned == CD_void) {
                builder.pop(); builder.return_()
            } else {
                unbox(builder, returned); builder.return_(TypeKind.from(returned))
            }
            builder.labelBinding(keep)
            builder.pop()
        }

        /**
         * At a lazy region's start: spills the stack, reports the receiver, the live locals and the
         * stack, and on an answer other than `CONTINUE` puts the answer in place of the node's value
         * and jumps past the node. The resume point is bound after it.
         */
        private fun preamble(builder: CodeBuilder, lowering: Lowering) {
            // Eager lowerings get no preamble; they are handled entirely in `node`.
            if (lowering.eager) return
            val node = instructions[lowering.plan.node]
            val group = byOrdinal.getValue(lowering.plan.node)
            val stack = lowering.stack
            val slots = spills[lowering] ?: IntArray(0)
            // The stack is stored top first and reloaded bottom first, so the original stack is
            // unchanged while the spill slots hold copies of it.
            for (index in stack.indices.reversed()) builder.storeLocal(kindOf(stack[index]), slots[index])
            for (index in stack.indices) builder.loadLocal(kindOf(stack[index]), slots[index])
            val params = ArrayList<ClassDesc>()
            if (lowering.plan.receiver) {
                // The receiver is the stack entry at depth `below - 1`, read from its spill slot
                // and typed as the node's owner.
                builder.loadLocal(kindOf(stack[lowering.plan.below - 1]), slots[lowering.plan.below - 1])
                params.add(receiverOf(node))
            }
            for (local in lowering.restored) {
                val type = local.type
                if (type == null) {
                    builder.aconst_null(); params.add(CD_Object); continue
                }
                builder.loadLocal(TypeKind.from(type), local.slot)
                params.add(type)
            }
            for ((index, entry) in stack.withIndex()) {
                builder.loadLocal(kindOf(entry), slots[index])
                params.add(entry.type ?: CD_Object)
            }
            // The parameters are the receiver, if any, then the live locals, then the stack
            // entries, and the extra argument is their count. Example: a receiver, two locals and
            // one stack entry give 4.
            site(builder, "region", NODE_BSM, MethodTypeDesc.of(CD_Object, params), group, arg(params.size))
            val original = builder.newLabel()
            builder.dup()
            builder.getstatic(CD_Sites, "CONTINUE", CD_Object)
            builder.if_acmpeq(original)
            val target = builder.newLabel()
            after[lowering] = target
            // Drop the respilled stack and keep only what lies below the node's operands.
            if (stack.isNotEmpty()) {
                // Example: three stack entries with `below` 1. The answer is saved, all three
                // entries are popped (`pop2` for a long or double), entry 0 is reloaded, and the
                // answer goes back on top.
                builder.astore(answer)
                for (index in stack.indices.reversed()) popTyped(builder, stack[index])
                for (index in 0 until lowering.plan.below) builder.loadLocal(kindOf(stack[index]), slots[index])
                builder.aload(answer)
            }
            if (lowering.kind == SiteKind.CONDITION) {
                // The answer decides the branch itself.
                unbox(builder, CD_boolean)
                // `decided` uses 1 for falling through and 0 for jumping, so a false answer takes
                // the branch target and a true one goes to the label after the branch.
                builder.ifeq((node as BranchInstruction).target())
                builder.goto_(target)
            } else {
                // Other kinds leave the answer, unboxed to the node's value type, on the stack and
                // jump.
                unbox(builder, valueOf(lowering, node, group))
                builder.goto_(target)
            }
            // The `CONTINUE` path drops the answer and falls into the region; the resume point is
            // right here, so a normal call and a resumed one both run the region from its first
            // instruction.
            builder.labelBinding(original)
            builder.pop()
            builder.labelBinding(resumeAt.getValue(lowering))
        }

        /**
         * One node, per kind. Eager nodes pass their value through the site; a lazy node, when
         * resuming, stores its value in the payload and returns.
         */
        private fun node(builder: CodeBuilder, ins: Instruction, lowering: Lowering, group: List<SiteDescription>) {
            // The value type is worked out once and shared by every branch below.
            val value = valueOf(lowering, ins, group)
            when {
                // A local read's value passes through the site right after the load.
                lowering.kind == SiteKind.LOCAL_READ -> {
                    builder.with(ins); eagerSite(builder, group, value, receiver = false)
                }
                // An `iinc` becomes load, add and store, with the site on the new value.
                ins is IncrementInstruction -> {
                    // Example: `iinc 3, 5` becomes iload 3, push 5, iadd, the site on the sum, and
                    // istore 3.
                    builder.iload(ins.slot())
                    builder.loadConstant(ins.constant())
                    builder.iadd()
                    eagerSite(builder, group, value, receiver = false)
                    builder.istore(ins.slot())
                }
                lowering.eager -> when (ins) {
                    is InvokeInstruction -> {
                        // The value is set aside so the receiver below it can be duplicated for the site.
                        if (lowering.plan.receiver) {
                            // Trace for a putfield with receiver obj and value v: the stack obj, v
                            // becomes obj, obj, v. The site takes (obj, v) and returns v, leaving
                            // obj, v for the putfield.
                            val at = values.getOrPut(value) { builder.allocateLocal(TypeKind.from(value)) }
                            builder.storeLocal(TypeKind.from(value), at)
                                .dup()
                                .loadLocal(TypeKind.from(value), at)
                        }
                        eagerSite(builder, group, value, receiver = lowering.plan.receiver)
                        builder.with(ins)
                    }
                    is FieldInstruction -> {
                        if (lowering.plan.receiver) {
                            val at = values.getOrPut(value) { builder.allocateLocal(TypeKind.from(value)) }
                            builder.storeLocal(TypeKind.from(value), at)
                                .dup()
                                .loadLocal(TypeKind.from(value), at)
                        }
                        eagerSite(builder, group, value, receiver = lowering.plan.receiver)
                        builder.with(ins)
                    }
                    // A branch reports its decision as a boolean and jumps on the answer.
                    is BranchInstruction -> { decided(builder, ins); eagerSite(builder, group, value, receiver = false); builder.ifeq(ins.target()) }
                    else -> {
                        if (lowering.plan.receiver) {
                            val at = values.getOrPut(value) { builder.allocateLocal(TypeKind.from(value)) }
                            builder.storeLocal(TypeKind.from(value), at)
                                .dup()
                                .loadLocal(TypeKind.from(value), at)
                        }
                        eagerSite(builder, group, value, receiver = lowering.plan.receiver)
                        builder.with(ins)
                    }
                }
                else -> {
                    // Lazy node: on a normal call the flag is 0 and control jumps to `store`,
                    // which runs the node as usual.
                    val store = builder.newLabel()
                    builder.iload(resuming)
                    builder.ifeq(store)
                    // Resuming: the node's value goes into the payload and the method returns.
                    if (ins is BranchInstruction) decided(builder, ins)
                    box(builder, value)
                    // Stack trace: value, payload → swap → payload, value → push 1 → payload,
                    // value, 1 → swap → payload, 1, value → aastore, which stores the value in
                    // element 1.
                    builder.aload(payload).swap().loadConstant(PAYLOAD_REPORTED).swap().aastore()
                    // The entries below the node's value are popped top first, two slots for a
                    // long or double.
                    for (index in lowering.plan.below - 1 downTo 0) popTyped(builder, lowering.stack[index])
                    // The method returns a default here; the node's value travels back in the
                    // payload, not in the return value.
                    returnDefault(builder)
                    builder.labelBinding(store)
                    // For a branch, the `after` label follows the branch, where the preamble's
                    // final jump lands. For any other node it is bound before the node, so the
                    // node runs on the value the preamble left.
                    if (ins is BranchInstruction) { builder.with(ins); builder.labelBinding(after.getValue(lowering)) }
                    else { builder.labelBinding(after.getValue(lowering)); builder.with(ins) }
                }
            }
        }

        /**
         * Null-typed entries are treated as references.
         */
        private fun kindOf(entry: Restored): TypeKind = entry.type?.let { TypeKind.from(it) } ?: TypeKind.REFERENCE

        /**
         * A long or double takes two stack slots and so needs `pop2`.
         */
        private fun popTyped(builder: CodeBuilder, entry: Restored) {
            if (kindOf(entry).slotSize() == 2) builder.pop2() else builder.pop()
        }

        /** Replaces a branch's operands with 1 when it would not jump and 0 when it would. */
        private fun decided(builder: CodeBuilder, branch: BranchInstruction) {
            // Example: IFEQ with 0 on the stack jumps, so 0 is pushed; with 5 on the stack it
            // falls through and 1 is pushed.
            val jumped = builder.newLabel()
            val done = builder.newLabel()
            builder.branch(branch.opcode(), jumped)
            builder.iconst_1()
            builder.goto_(done)
            builder.labelBinding(jumped)
            builder.iconst_0()
            builder.labelBinding(done)
        }

        /** Passes the node's value, and the receiver under it if asked, through a `node` site. */
        private fun eagerSite(builder: CodeBuilder, group: List<SiteDescription>, value: ClassDesc, receiver: Boolean) {
            val params = ArrayList<ClassDesc>()
            if (receiver) params.add(receiverOf(instructions[group.first().instruction]))
            params.add(value)
            site(builder, "node", NODE_BSM, MethodTypeDesc.of(value, params), group, arg(params.size - 1))
        }

        /** The type of the node's value. */
        private fun valueOf(lowering: Lowering, node: Instruction, group: List<SiteDescription>): ClassDesc {
            // A condition's value is the boolean from `decided`, and a write's value is the field
            // type or the sole parameter of the one-argument call.
            if (lowering.kind == SiteKind.CONDITION) return CD_boolean
            if (lowering.kind == SiteKind.FIELD_WRITE) return when (node) {
                is FieldInstruction -> node.typeSymbol()
                else -> (node as InvokeInstruction).typeSymbol().parameterType(0)
            }
            // `valueType` is a field descriptor string such as "I" or "Ljava/lang/String;".
            return group.firstOrNull { it.valueType != null }?.let { ClassDesc.ofDescriptor(it.valueType!!) }
                ?: defaultValueOf(node)
        }

        /** The value type a local access implies, when no site gives one. */
        private fun defaultValueOf(node: Instruction): ClassDesc = when (node) {
            is LoadInstruction -> node.typeKind().upperBound()
            is StoreInstruction -> node.typeKind().upperBound()
            else -> CD_int
        }

        /**
         * An instruction with no owner gets `Object` as its receiver type.
         */
        private fun receiverOf(node: Instruction): ClassDesc = when (node) {
            is FieldInstruction -> node.owner().asSymbol()
            is InvokeInstruction -> node.owner().asSymbol()
            else -> CD_Object
        }

        /**
         * Int, short, byte, char and boolean returns all go through `ireturn` with 0.
         */
        private fun returnDefault(builder: CodeBuilder) {
            when (TypeKind.from(descriptor.returnType())) {
                TypeKind.VOID -> builder.return_()
                TypeKind.REFERENCE -> builder.aconst_null().areturn()
                TypeKind.LONG -> builder.lconst_0().lreturn()
                TypeKind.FLOAT -> builder.fconst_0().freturn()
                TypeKind.DOUBLE -> builder.dconst_0().dreturn()
                else -> builder.iconst_0().ireturn()
            }
        }

        /** Replaces a call, field access or function creation with a site that is handed the original. */
        private fun emitInner(builder: CodeBuilder, ins: Instruction, group: List<SiteDescription>) {
            // The site stands in place of the instruction and is handed the original as a
            // method-handle constant.
            when (ins) {
                is InvokeInstruction -> if (ins.name().equalsString(INIT)) {
                    // The allocation and `dup` were dropped, so a site typed (arguments)Owner
                    // leaves the new instance where the `dup`ed reference would have been.
                    // Example: `new Foo; dup; aload 1; invokespecial Foo.<init>(LBar;)V` becomes
                    // `aload 1; invokedynamic (LBar;)LFoo;`.
                    val owner = ins.owner().asSymbol()
                    val params = ins.typeSymbol().parameterList()
                    val original = MethodHandleDesc.ofConstructor(owner, *params.toTypedArray())
                    site(builder, "invoke", INVOKE_BSM, MethodTypeDesc.of(owner, params), group, original)
                } else {
                    val kind = when (ins.opcode()) {
                        // Handle kinds differ for interface owners, so each opcode is paired with
                        // its interface flag.
                        Opcode.INVOKESTATIC -> if (ins.isInterface) DirectMethodHandleDesc.Kind.INTERFACE_STATIC else DirectMethodHandleDesc.Kind.STATIC
                        Opcode.INVOKEINTERFACE -> DirectMethodHandleDesc.Kind.INTERFACE_VIRTUAL
                        Opcode.INVOKESPECIAL -> if (ins.isInterface) DirectMethodHandleDesc.Kind.INTERFACE_SPECIAL else DirectMethodHandleDesc.Kind.SPECIAL
                        else -> if (ins.isInterface) DirectMethodHandleDesc.Kind.INTERFACE_VIRTUAL else DirectMethodHandleDesc.Kind.VIRTUAL
                    }
                    val original = MethodHandleDesc.ofMethod(kind, ins.owner().asSymbol(), ins.name().stringValue(), ins.typeSymbol())
                    // An instance call takes its receiver as the first parameter.
                    val siteType = if (ins.opcode() == Opcode.INVOKESTATIC) ins.typeSymbol() else ins.typeSymbol().insertParameterTypes(0, ins.owner().asSymbol())
                    site(builder, "invoke", INVOKE_BSM, siteType, group, original)
                }
                is FieldInstruction -> {
                    val kind = when (ins.opcode()) {
                        Opcode.GETFIELD -> DirectMethodHandleDesc.Kind.GETTER
                        Opcode.PUTFIELD -> DirectMethodHandleDesc.Kind.SETTER
                        Opcode.GETSTATIC -> DirectMethodHandleDesc.Kind.STATIC_GETTER
                        else -> DirectMethodHandleDesc.Kind.STATIC_SETTER
                    }
                    val original = MethodHandleDesc.ofField(kind, ins.owner().asSymbol(), ins.name().stringValue(), ins.typeSymbol())
                    // Each site type mirrors the stack shape of its opcode: getfield (Owner)T,
                    // putfield (Owner, T)V, getstatic ()T and putstatic (T)V.
                    val siteType = when (ins.opcode()) {
                        Opcode.GETFIELD -> MethodTypeDesc.of(ins.typeSymbol(), ins.owner().asSymbol())
                        Opcode.PUTFIELD -> MethodTypeDesc.of(CD_void, ins.owner().asSymbol(), ins.typeSymbol())
                        Opcode.GETSTATIC -> MethodTypeDesc.of(ins.typeSymbol())
                        else -> MethodTypeDesc.of(CD_void, ins.typeSymbol())
                    }
                    site(builder, "invoke", INVOKE_BSM, siteType, group, original)
                }
                // The creation's name and bootstrap arguments are passed on to the `creation` bootstrap.
                is InvokeDynamicInstruction -> {
                    // For a lambda-metafactory call the first three arguments are the interface
                    // method type, the implementation handle and the instantiated type, matching
                    // `CREATION_BSM`'s MethodType, MethodHandle and MethodType; any further
                    // arguments fill its trailing Object[].
                    val arguments = ins.bootstrapArgs()
                    site(
                        builder, "creation", CREATION_BSM, ins.typeSymbol(), group,
                        arg(ins.name().stringValue()), arguments[0], arguments[1], arguments[2],
                        *arguments.drop(3).toTypedArray<ConstantDesc>(),
                    )
                }
                else -> builder.with(ins)
            }
        }

        /**
         * Every site is called "weave", and its first static argument is the id of the group's
         * first site.
         */
        private fun site(
            builder: CodeBuilder, bsm: String, bsmType: MethodTypeDesc, type: MethodTypeDesc,
            group: List<SiteDescription>, vararg extra: ConstantDesc,
        ) {
            // Some groups also pass the receiver held in a local, as a last parameter.
            val carries = SiteIds.carriesReceiver(group)
            // The receiver is loaded from the local the site names, after the site's own operands,
            // so it becomes the last parameter, typed as this class.
            if (carries) builder.aload(group.first().receiverSlot)
            val full = if (carries) type.insertParameterTypes(type.parameterCount(), owner) else type
            val handle = bootstrap(bsm, bsmType)
            builder.invokedynamic(DynamicCallSiteDesc.of(handle, "weave", full, arg(SiteIds.of(group.first())), *extra))
        }

        /**
         * Routed through `Any` so the compiler accepts the cast; at run time `java.lang.String`
         * implements `ConstantDesc`.
         */
        private fun arg(text: String): ConstantDesc = text as Any as ConstantDesc

        /**
         * Likewise, the boxed `java.lang.Integer` implements `ConstantDesc`.
         */
        private fun arg(value: Int): ConstantDesc = value as Any as ConstantDesc

        /**
         * Every bootstrap is a static method on `Sites`, told apart by name and type.
         */
        private fun bootstrap(name: String, type: MethodTypeDesc): DirectMethodHandleDesc =
            MethodHandleDesc.ofMethod(DirectMethodHandleDesc.Kind.STATIC, CD_Sites, name, type)

        /** Casts an `Object` on the stack to [returned], unboxing a primitive. */
        private fun unbox(code: CodeBuilder, returned: ClassDesc) {
            // A reference is cast unless the target is `Object`, which needs no cast.
            if (TypeKind.from(returned) == TypeKind.REFERENCE) {
                if (returned != CD_Object) code.checkcast(returned)
            } else {
                // Example: for "I" this emits checkcast Integer and then `intValue()I`.
                val boxed = BOXES.getValue(returned.descriptorString())
                val unboxer = UNBOXERS.getValue(returned.descriptorString())
                code.checkcast(boxed).invokevirtual(boxed, unboxer, MethodTypeDesc.of(returned))
            }
        }

        /** Boxes a primitive on the stack; references are left as they are. */
        private fun box(code: CodeBuilder, type: ClassDesc) {
            // Example: an int becomes `Integer.valueOf(I)Ljava/lang/Integer;`.
            if (TypeKind.from(type) == TypeKind.REFERENCE) return
            val boxed = BOXES.getValue(type.descriptorString())
            code.invokestatic(boxed, "valueOf", MethodTypeDesc.of(boxed, type))
        }
    }

    companion object {
        /**
         * The two runtime classes that the emitted code names through `CD_Sites` and
         * `CD_WeaveExit`.
         */
        val NAMED: List<Class<*>> = listOf(Sites::class.java, WeaveExit::class.java)

        private const val INIT = "<init>"
        private const val CLINIT = "<clinit>"

        // Resume payload: element 0 is the region, 1 the node's value, the saved values follow from 2.
        private const val PAYLOAD_REPORTED = 1
        private const val PAYLOAD_LOCALS = 2

        /**
         * The frame given to pure plans, which save no locals or stack.
         */
        private val NOTHING = FrameAt(emptyList(), emptyList())

        private val CD_Sites = ClassDesc.of("dev.marrow.weave.bootstrap.Sites")
        private val CD_WeaveExit = ClassDesc.of("dev.marrow.weave.WeaveExit")
        private val CD_Integer = ClassDesc.of("java.lang.Integer")

        private val CD_Lookup = ClassDesc.of("java.lang.invoke.MethodHandles\$Lookup")
        private val CD_MethodType = ClassDesc.of("java.lang.invoke.MethodType")
        private val CD_CallSite = ClassDesc.of("java.lang.invoke.CallSite")

        private val CD_MethodHandle = ClassDesc.of("java.lang.invoke.MethodHandle")

        /**
         * Lookup, name, type and site id; this shape serves `resume`, `decide` and `operands`.
         */
        private val PLAIN_BSM = MethodTypeDesc.of(CD_CallSite, CD_Lookup, CD_String, CD_MethodType, CD_String)

        /**
         * The plain shape plus the original member's handle, for `invoke`.
         */
        private val INVOKE_BSM =
            MethodTypeDesc.of(CD_CallSite, CD_Lookup, CD_String, CD_MethodType, CD_String, CD_MethodHandle)

        /**
         * The plain shape plus an int: the value's parameter index for `node` and the parameter
         * count for `region`.
         */
        private val NODE_BSM = MethodTypeDesc.of(
            CD_CallSite, CD_Lookup, CD_String, CD_MethodType, CD_String, CD_int,
        )

        /**
         * The plain shape plus the creation's name and its original bootstrap arguments, in the
         * order `emitInner` passes them.
         */
        private val CREATION_BSM = MethodTypeDesc.of(
            CD_CallSite, CD_Lookup, CD_String, CD_MethodType, CD_String, CD_String, CD_MethodType, CD_MethodHandle, CD_MethodType, CD_Object.arrayType(),
        )

        /**
         * Keyed by primitive descriptor; `box` uses it for `valueOf` and `unbox` for the cast
         * target.
         */
        private val BOXES = mapOf(
            "Z" to ClassDesc.of("java.lang.Boolean"), "B" to ClassDesc.of("java.lang.Byte"),
            "C" to ClassDesc.of("java.lang.Character"), "S" to ClassDesc.of("java.lang.Short"),
            "I" to ClassDesc.of("java.lang.Integer"), "J" to ClassDesc.of("java.lang.Long"),
            "F" to ClassDesc.of("java.lang.Float"), "D" to ClassDesc.of("java.lang.Double"),
        )

        /**
         * Unboxing method names by primitive descriptor, each called with no arguments and
         * returning that primitive.
         */
        private val UNBOXERS = mapOf(
            "Z" to "booleanValue", "B" to "byteValue", "C" to "charValue", "S" to "shortValue",
            "I" to "intValue", "J" to "longValue", "F" to "floatValue", "D" to "doubleValue",
        )
    }
}
