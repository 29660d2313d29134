/*
 * Turns an inject's local-variable captures into concrete local slot numbers. It rewrites the
 * target method with a probe `goto` at each requested site, passes it through `transformMethod`,
 * reparses the resulting bytes and reads the stack-map frame that lands on each probe's target.
 * `resolveCapturesAtBoundaries` and `verifyContextSlots` both get their frames from
 * `probedFrames`; `expandFrameLocals` converts each frame into a slot-indexed list that
 * `resolveAt` scans. Each failure raised through `failure` becomes a `PatchTransformException`
 * with code `LOCAL_CAPTURE_UNRESOLVED`.
 */
package dev.marrow.weave.engine

import dev.marrow.weave.PatchOperation
import java.lang.classfile.Attributes
import java.lang.classfile.ClassModel
import java.lang.classfile.CodeBuilder
import java.lang.classfile.CodeElement
import java.lang.classfile.CodeTransform
import java.lang.classfile.Instruction
import java.lang.classfile.MethodModel
import java.lang.classfile.Opcode
import java.lang.classfile.attribute.CodeAttribute
import java.lang.classfile.attribute.StackMapFrameInfo
import java.lang.classfile.instruction.BranchInstruction
import java.lang.constant.ClassDesc
import java.lang.constant.ConstantDescs

/**
 * Resolves declared [PatchOperation.LocalCapture]s to concrete slots from the verifier frames
 * the class-file builder generates at probe branches inserted around the anchor instructions.
 *
 * A capture matches a live local whose verifier type equals the requested type after the JVM
 * normalization rule (`boolean`/`byte`/`char`/`short` verify as `int`), or any reference type
 * when the capture coerces; the requested type is what is stored. Excluded slots are skipped.
 */
internal object LocalFrames {
    /**
     * Resolve an inject's captures before each anchor instruction. Every selected site must
     * resolve to the same slots. Returns one slot per capture, in declaration order.
     */
    fun resolveCaptures(
        model: ClassModel,
        target: MethodModel,
        operation: PatchOperation.Inject,
        anchorOrdinals: Collection<Int>,
        excludedSlots: Set<Int> = EngineLocalProvenance.excludedSlots(),
    ): List<ResolvedLocal> = resolveCaptures(model, target, operation.operationId, operation.locals, anchorOrdinals, excludedSlots)

    /**
     * Overload for callers holding a bare capture list; it probes only before the anchors, passing
     * an empty after-list.
     */
    fun resolveCaptures(
        model: ClassModel,
        target: MethodModel,
        operationId: PatchOperation.OperationId,
        captures: List<PatchOperation.LocalCapture>,
        anchorOrdinals: Collection<Int>,
        excludedSlots: Set<Int> = EngineLocalProvenance.excludedSlots(),
    ): List<ResolvedLocal> =
        resolveCapturesAtBoundaries(model, target, operationId, captures, anchorOrdinals, emptyList(), excludedSlots)

    /**
     * Resolve captures from frames materialized immediately before and after the given
     * instructions. Every selected site must resolve to the same slots.
     */
    fun resolveCapturesAtBoundaries(
        model: ClassModel,
        target: MethodModel,
        operationId: PatchOperation.OperationId,
        captures: List<PatchOperation.LocalCapture>,
        beforeInstructionOrdinals: Collection<Int>,
        afterInstructionOrdinals: Collection<Int>,
        excludedSlots: Set<Int> = EngineLocalProvenance.excludedSlots(),
    ): List<ResolvedLocal> {
        // `require` throws a plain `IllegalArgumentException` here, not a
        // `PatchTransformException`.
        require(captures.isNotEmpty()) { "no captures to resolve" }
        // `buildSet` keeps insertion order, so sorted before-sites come first and sorted
        // after-sites follow. The first site checked is therefore the lowest before-ordinal, or
        // the lowest after-ordinal when there are no before-sites.
        val coordinates = buildSet {
            beforeInstructionOrdinals.toSortedSet().forEach { add(ProbeCoordinate(it, after = false)) }
            afterInstructionOrdinals.toSortedSet().forEach { add(ProbeCoordinate(it, after = true)) }
        }
        if (coordinates.isEmpty()) {
            throw failure(operationId, "the anchor selected no sites to resolve locals at")
        }
        val frames = probedFrames(model, target, operationId, coordinates)
        // Resolve per site; every site must resolve each capture to the same slot.
        val perSite = coordinates.map { coordinate -> resolveAt(operationId, captures, frames.getValue(coordinate), excludedSlots) }
        // `ResolvedLocal` equality compares slot and type, and the type always comes from the
        // capture itself. Only slot differences can trip the check, so sites giving `[3]` and
        // `[5]` for one capture fail.
        val bySite = perSite.first()
        perSite.drop(1).forEach { other ->
            if (other != bySite) {
                throw failure(
                    operationId,
                    "captured locals resolve to different slots across the anchor's ${perSite.size} sites " +
                        "(${bySite.map { it.slot }} vs ${other.map { it.slot }}); narrow the anchor with a window",
                )
            }
        }
        return bySite
    }

    /**
     * Checks that each context slot still holds its normalized type in the verifier frame
     * before every selected anchor instruction.
     */
    fun verifyContextSlots(
        model: ClassModel,
        target: MethodModel,
        operationId: PatchOperation.OperationId,
        anchorOrdinals: Collection<Int>,
        contextSlots: List<ResolvedLocal>,
    ) {
        // With no context slots there is nothing to check, so no probe pass is run.
        if (contextSlots.isEmpty()) return
        val coordinates = anchorOrdinals.toSortedSet()
        if (coordinates.isEmpty()) throw failure(operationId, "the anchor selected no sites to verify context at")
        val frames = probedFrames(model, target, operationId, coordinates.mapTo(linkedSetOf()) { ProbeCoordinate(it, after = false) })
        coordinates.forEach { ordinal ->
            val locals = frames.getValue(ProbeCoordinate(ordinal, after = false))
            contextSlots.forEach { context ->
                val required = normalize(context.type)
                // A slot past the end of the frame or holding an `Unusable` entry gives null and
                // fails. Frames report small integral types as `int`, so a `boolean` context slot
                // is compared against `CD_int`.
                if ((locals.getOrNull(context.slot) as? SlotType.Known)?.type != required) {
                    throw failure(
                        operationId,
                        "context capture requires slot ${context.slot} to hold ${required.descriptorString()} " +
                            "at the anchor, but the method body no longer keeps the entry frame there",
                    )
                }
            }
        }
    }

    /** A probe position: before or after the original instruction at [ordinal]. */
    private data class ProbeCoordinate(val ordinal: Int, val after: Boolean)

    /**
     * Materialize the verifier frames at all coordinates from one probe pass: a `goto` to the
     * immediately following label is inserted at each coordinate, so the rewritten method
     * carries a stack-map frame there.
     */
    private fun probedFrames(
        model: ClassModel,
        target: MethodModel,
        operationId: PatchOperation.OperationId,
        coordinates: Set<ProbeCoordinate>,
    ): Map<ProbeCoordinate, List<SlotType>> {
        /**
         * Counts only `Instruction` elements, the same numbering the probe transform uses.
         * `orElseThrow` fails when the method has no code.
         */
        val originalOrdinalCount = target.code().orElseThrow().elementList().count { it is Instruction }
        /**
         * Valid ordinals run from zero to count minus one; with 5 instructions, ordinal 5 is
         * rejected.
         */
        coordinates.firstOrNull { it.ordinal !in 0 until originalOrdinalCount }?.let { invalid ->
            throw failure(operationId, "local-frame anchor ordinal ${invalid.ordinal} is outside target code")
        }

        /**
         * Maps each coordinate to the index of its probe `goto` among the emitted instructions,
         * which is later used to find the probe in the reparsed code.
         */
        val probeInstructionOrdinals = linkedMapOf<ProbeCoordinate, Int>()
        /**
         * `ofStateful` creates a fresh transform for each code body, so both counters start at
         * zero.
         */
        val probeTransform = CodeTransform.ofStateful {
            object : CodeTransform {
                private var originalOrdinal = 0
                private var emittedOrdinal = 0
                override fun accept(builder: CodeBuilder, element: CodeElement) {
                    // Labels and other pseudo-elements pass through without moving either counter,
                    // so ordinals stay aligned with the instruction-only counts at 131 and 186.
                    if (element !is Instruction) {
                        builder.with(element)
                        return
                    }
                    val before = ProbeCoordinate(originalOrdinal, after = false)
                    if (before in coordinates) {
                        // The `goto` jumps to a label bound right after it; being a branch target
                        // forces a stack-map frame there.
                        val resume = builder.newLabel()
                        probeInstructionOrdinals[before] = emittedOrdinal++
                        builder.goto_(resume).labelBinding(resume)
                    }
                    builder.with(element)
                    emittedOrdinal++
                    val after = ProbeCoordinate(originalOrdinal, after = true)
                    if (after in coordinates) {
                        val resume = builder.newLabel()
                        // Example: for `[iload, ireturn]` with sites after 0 and before 1, the
                        // emitted instructions are `iload, goto, nop, goto, ireturn`, recorded at
                        // indices 1 and 3.
                        probeInstructionOrdinals[after] = emittedOrdinal
                        // The branch target forces a stack-map frame right after the instruction.
                        builder.goto_(resume).labelBinding(resume).nop()
                        emittedOrdinal += 2
                    }
                    originalOrdinal++
                }
            }
        }
        /**
         * An `IllegalArgumentException` during the rewrite means frames could not be generated; it
         * is rewrapped so the caller sees the operation id.
         */
        val analyzedBytes = try {
            transformMethod(model, target, probeTransform)
        } catch (cause: IllegalArgumentException) {
            throw failure(
                operationId,
                "could not generate exact verifier frames for local capture: ${cause.message}",
                cause,
            )
        }
        val analysis = try {
            CLASS_FILE.parse(analyzedBytes)
        } catch (cause: IllegalArgumentException) {
            throw failure(operationId, "local-frame analysis produced an invalid class file: ${cause.message}", cause)
        }
        /**
         * The method is matched by name and descriptor; `singleOrNull` also fails if more than one
         * method matches.
         */
        val analyzedTarget = analysis.methods().singleOrNull {
            it.methodName().equalsString(target.methodName().stringValue()) &&
                it.methodType().equalsString(target.methodType().stringValue())
        } ?: throw failure(operationId, "local-frame analysis lost the target method")
        /**
         * The bound `CodeAttribute` view is required for `labelToBci`, which converts labels to
         * bytecode offsets.
         */
        val codeAttribute = analyzedTarget.code().orElseThrow() as? CodeAttribute
            ?: throw failure(operationId, "target code carries no bound attribute view")
        val instructions = codeAttribute.elementList().filterIsInstance<Instruction>()
        /**
         * Keys each frame by bytecode offset and expands its locals. Without a `StackMapTable`,
         * the map is empty and every lookup at 202 fails.
         */
        val framesByBci = codeAttribute.findAttribute(Attributes.stackMapTable())
            .map { attribute ->
                attribute.entries().associate { frame ->
                    codeAttribute.labelToBci(frame.target()) to expandFrameLocals(frame)
                }
            }
            .orElse(emptyMap())
        return coordinates.associateWith { coordinate ->
            val emittedOrdinal = probeInstructionOrdinals[coordinate]
                ?: throw failure(operationId, "local-frame probe disappeared")
            // The emitted ordinal must still point at an unconditional branch. The opcode check
            // accepts both `GOTO` and `GOTO_W`.
            val probe = instructions.getOrNull(emittedOrdinal) as? BranchInstruction
                ?: throw failure(operationId, "local-frame probe ${description(coordinate)} disappeared")
            if (probe.opcode() != Opcode.GOTO && probe.opcode() != Opcode.GOTO_W) {
                throw failure(operationId, "local-frame probe ${description(coordinate)} changed shape")
            }
            // Looks up the frame at the probe's own target offset, which sits immediately after
            // the probe.
            framesByBci[codeAttribute.labelToBci(probe.target())]
                ?: throw failure(operationId, "the verifier did not materialize a local frame ${description(coordinate)}")
        }
    }

    private fun description(coordinate: ProbeCoordinate): String =
        "${if (coordinate.after) "after" else "before"} instruction ${coordinate.ordinal}"

    /**
     * For each capture, scans slots in ascending order and counts matching live locals, picking
     * the zero-based `capture.ordinal`-th match. Example: locals `[String, int, Object]`, a
     * coercing capture with ordinal 1 → slot 0 is match 0, slot 1 is skipped, slot 2 is match 1
     * and resolves to slot 2.
     */
    private fun resolveAt(
        operationId: PatchOperation.OperationId,
        captures: List<PatchOperation.LocalCapture>,
        locals: List<SlotType>,
        excludedSlots: Set<Int>,
    ): List<ResolvedLocal> = captures.map { capture ->
        val want = normalize(capture.type)
        // The counter survives the loop, so the failure message reports how many matches were
        // actually found.
        var matchOrdinal = 0
        var resolved: ResolvedLocal? = null
        for (slot in locals.indices) {
            if (slot in excludedSlots) continue
            val known = locals[slot] as? SlotType.Known ?: continue
            // A coercing capture accepts any class or array descriptor and ignores `want`. Null,
            // top and uninitialized entries are `Unusable` and never match.
            val matches = if (capture.coerce) {
                val descriptor = known.type.descriptorString()
                descriptor.startsWith("L") || descriptor.startsWith("[")
            } else {
                known.type == want
            }
            if (matches) {
                if (matchOrdinal++ == capture.ordinal) {
                    // Stores the capture's declared type, not the normalized one.
                    resolved = ResolvedLocal(slot, capture.type)
                    break
                }
            }
        }
        resolved ?: throw failure(
            operationId,
            "local capture ${capture.key()} found only $matchOrdinal live local(s) of " +
                (if (capture.coerce) "any reference type" else want.descriptorString()) +
                " at the anchor's exact verifier frame",
        )
    }

    /**
     * Builds a list whose index equals the slot number: `long` and `double` occupy two slots.
     * Example: frame locals `[int, long, Object]` become `[int, long, Unusable, Object]`, putting
     * `Object` at slot 3.
     */
    private fun expandFrameLocals(frame: StackMapFrameInfo): List<SlotType> = buildList {
        frame.locals().forEach { verificationType ->
            when {
                verificationType == StackMapFrameInfo.SimpleVerificationTypeInfo.INTEGER ->
                    add(SlotType.Known(ConstantDescs.CD_int))

                verificationType == StackMapFrameInfo.SimpleVerificationTypeInfo.FLOAT ->
                    add(SlotType.Known(ConstantDescs.CD_float))

                // The `Unusable` entry fills the second slot of the long.
                verificationType == StackMapFrameInfo.SimpleVerificationTypeInfo.LONG -> {
                    add(SlotType.Known(ConstantDescs.CD_long))
                    add(SlotType.Unusable)
                }

                verificationType == StackMapFrameInfo.SimpleVerificationTypeInfo.DOUBLE -> {
                    add(SlotType.Known(ConstantDescs.CD_double))
                    add(SlotType.Unusable)
                }

                // `classSymbol` yields either a class or an array descriptor, both of which pass
                // the coercing check in `resolveAt`.
                verificationType is StackMapFrameInfo.ObjectVerificationTypeInfo ->
                    add(SlotType.Known(verificationType.classSymbol()))

                else -> add(SlotType.Unusable)
            }
        }
    }

    /**
     * The JVM's verification type for a bytecode local slot: boolean/byte/char/short verify
     * as int. Other types are returned unchanged.
     */
    fun normalize(type: ClassDesc): ClassDesc = when (type.descriptorString()) {
        "Z", "B", "C", "S", "I" -> ConstantDescs.CD_int
        else -> type
    }

    /**
     * A resolved capture: the slot found in the frame and the type the capture declared.
     */
    data class ResolvedLocal(
        val slot: Int,
        val type: ClassDesc,
    )

    // A slot's verifier type; Unusable covers every other verification type and the upper
    // half of a long or double.
    private sealed interface SlotType {
        data class Known(val type: ClassDesc) : SlotType

        data object Unusable : SlotType
    }

    /**
     * Every failure in this object carries the same code and names the operation; `cause` is set
     * only where an exception is rewrapped.
     */
    private fun failure(
        operationId: PatchOperation.OperationId,
        message: String,
        cause: Throwable? = null,
    ): PatchTransformException =
        PatchTransformException(
            PatchTransformException.Code.LOCAL_CAPTURE_UNRESOLVED,
            operationId,
            message,
            cause,
        )
}
