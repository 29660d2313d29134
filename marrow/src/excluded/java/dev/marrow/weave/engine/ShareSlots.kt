package dev.marrow.weave.engine

import dev.marrow.weave.PatchOperation
import java.lang.classfile.ClassModel
import java.lang.classfile.CodeBuilder
import java.lang.classfile.CodeElement
import java.lang.classfile.CodeTransform
import java.lang.classfile.Instruction
import java.lang.classfile.MethodModel
import java.lang.classfile.TypeKind
import java.lang.classfile.instruction.NewObjectInstruction
import java.lang.classfile.instruction.StoreInstruction
import java.lang.constant.ClassDesc
import java.lang.constant.ConstantDescs
import java.lang.constant.MethodTypeDesc

/**
 * Shared local slots: one `LocalRef` per [PatchOperation.ShareCapture], allocated in a preamble at the
 * start of the target method and preloaded by every splice that reads shares.
 *
 * The preamble is emitted from a [CodeTransform]'s `atStart`. The transformed class is re-parsed, and
 * the target method is resolved again inside it.
 */
internal object ShareSlots {
    private val LOCAL_REF = PatchOperation.LocalCapture.LOCAL_REF
    private val LOCAL_REF_INIT = MethodTypeDesc.of(
        ConstantDescs.CD_void,
        ConstantDescs.CD_Object
    )

    /**
     * The lowering scope of the current thread. Its slots are keyed by method, owner and share id;
     * [Scope.preambleEnds] holds, per method, the slot the last store of the allocation wrote.
     */
    private val scoped = ThreadLocal<Scope?>()

    private class Scope {
        val slots: HashMap<String, Int> = HashMap()
        val preambleEnds: HashMap<String, Int> = HashMap()

        /** The package whose method is currently being lowered; used in the slot keys of its sites. */
        var owner: String = ""

        /**
         * Every share a method's sites declare, gathered before the preamble is allocated, so that one
         * allocation covers them all.
         */
        val pending: HashMap<String, MutableList<Declared>> = HashMap()
    }

    /** One declared share, with the operation that declared it for error reporting. */
    private class Declared(
        val owner: String,
        val share: PatchOperation.ShareCapture,
        val operationId: PatchOperation.OperationId
    )

    /** The slots a single inject point reads, in declaration order. */
    class Emission(val slots: List<Int>)

    /** Runs [body] with a fresh lowering scope, restoring the previous one afterwards. */
    fun <T> scope(body: () -> T): T {
        val previous = scoped.get()
        scoped.set(Scope())
        try {
            return body()
        } finally {
            scoped.set(previous)
        }
    }

    /** Names the package whose method is about to be lowered. */
    fun owner(packageId: String?) {
        scoped.get()?.owner = packageId.orEmpty()
    }

    /** Records the shares an inject site declares, before any site of the method is lowered. */
    fun declare(methodKey: String, owner: String?, operation: PatchOperation.Inject) {
        val scope = scoped.get() ?: return
        val list = scope.pending.computeIfAbsent(methodKey) { ArrayList() }
        for (share in operation.shares) {
            list.add(Declared(owner.orEmpty(), share, operation.operationId))
        }
    }

    /** The key a share's slot is stored under: method, owning package and share id. */
    private fun slotKey(methodKey: String, owner: String, id: String): String =
        "$methodKey|$owner|$id"

    /** The instruction ordinal just past the method's share preamble, or 0 when it has none. */
    fun entryEmissionOrdinal(methodKey: String, target: MethodModel): Int {
        val scope = scoped.get() ?: return 0
        val endSlot = scope.preambleEnds[methodKey] ?: return 0
        // The stored ordinal is the preamble's last `astore`, so the first instruction after it is
        // one past; for example, a last store at ordinal 9 gives 10.
        return preambleEndOrdinal(methodKey, target, endSlot) + 1
    }

    /**
     * The preamble the lowering allocated for a method — from the first `NEW LocalRef` through its last
     * store — as an inclusive instruction-ordinal range, empty when no preamble was allocated.
     */
    fun preambleRegion(methodKey: String, target: MethodModel): IntRange {
        val scope = scoped.get() ?: return IntRange.EMPTY
        val endSlot = scope.preambleEnds[methodKey] ?: return IntRange.EMPTY
        var ordinal = 0
        var start = -1
        for (element in target.code().orElseThrow().elementList()) {
            if (element !is Instruction) continue
            // Only the first `NEW LocalRef` opens the region; the later ones belong to the
            // preamble's other shares.
            if (start < 0 && element is NewObjectInstruction &&
                element.className().asSymbol().descriptorString() == LOCAL_REF.descriptorString()
            ) {
                start = ordinal
            }
            // The preamble comes first and its end slot is fresh, so the first reference store
            // into that slot closes the region.
            if (element is StoreInstruction && element.typeKind() == TypeKind.REFERENCE && element.slot() == endSlot) {
                check(start in 0..ordinal) { "share preamble has no LocalRef allocation" }
                return start..ordinal
            }
            ordinal++
        }
        error("share preamble end slot $endSlot is absent from $methodKey")
    }

    private fun preambleEndOrdinal(methodKey: String, target: MethodModel, endSlot: Int): Int {
        var ordinal = 0
        for (element in target.code().orElseThrow().elementList()) {
            if (element !is Instruction) continue
            // Same scan as preambleRegion, without tracking the start.
            if (element is StoreInstruction && element.typeKind() == TypeKind.REFERENCE && element.slot() == endSlot) {
                return ordinal
            }
            ordinal++
        }
        error("share preamble end slot $endSlot is absent from $methodKey")
    }

    /**
     * The model the sites are spliced against, and the target re-resolved inside it. The first site to
     * reach a method allocates; every later site gets the model and target it passed in.
     */
    class Prepared(val model: ClassModel, val target: MethodModel)

    fun prepare(model: ClassModel, target: MethodModel, operation: PatchOperation.Inject): Prepared {
        val scope = scoped.get() ?: error("share lowering requires a class-lowering scope")
        val key = methodKey(target)
        /**
         * Already allocated for this method: later sites reuse the model they were given instead
         * of allocating a second preamble.
         */
        if (key in scope.preambleEnds) return Prepared(model, target)
        /**
         * The fallback reads this operation's first share, so an inject reaching here with no
         * shares declared fails.
         */
        val declared = scope.pending[key].orEmpty().ifEmpty {
            // nothing was declared for this method: fall back to this operation's first share
            listOf(Declared(scope.owner, operation.shares.first(), operation.operationId))
        }
        /**
         * Insertion order keeps declaration order for the slots, and a repeated method, owner and
         * id pair shares one slot.
         */
        val unique = LinkedHashMap<String, Declared>()
        for (share in declared) {
            val known = unique.putIfAbsent(slotKey(key, share.owner, share.share.id), share)
            if (known != null && known.share.type.descriptorString() != share.share.type.descriptorString()) {
                throw failure(
                    PatchTransformException.Code.UNSUPPORTED_OPERATION,
                    share.operationId,
                    "share '${share.share.id}' declares ${share.share.type.descriptorString()} but the " +
                        "method already carries it as ${known.share.type.descriptorString()}; one share id " +
                        "keeps one type",
                )
            }
        }
        /**
         * Written from atStart; it stays -1 if no share was allocated, which the check below
         * rejects.
         */
        var endSlot = -1
        val baseline = model.transformMethod(target, object : CodeTransform {
            override fun atStart(builder: CodeBuilder) {
                for ((slotKey, share) in unique) {
                    // NEW, DUP, zero value, then `<init>` consumes the copy and the value, leaving
                    // one reference for the store.
                    builder.new_(LOCAL_REF).dup()
                    emitShareZero(builder, share.share.type)
                    builder.invokespecial(LOCAL_REF, "<init>", LOCAL_REF_INIT)
                    val slot = EngineLocalProvenance.allocate(builder, TypeKind.REFERENCE)
                    builder.astore(slot)
                    // Recorded for emitting, which looks slots up by the same key.
                    scope.slots[slotKey] = slot
                    endSlot = slot
                }
            }

            // Every original element is copied unchanged after the preamble.
            override fun accept(builder: CodeBuilder, element: CodeElement) {
                builder.with(element)
            }
        })
        check(endSlot >= 0) { "share preamble allocated no slot" }
        /**
         * Later sites must splice against code that already holds the preamble, and the old
         * MethodModel belongs to the old model, so the target is resolved again.
         */
        val reparsed = CLASS_FILE.parse(baseline)
        val target2 = resolveMethod(reparsed, operation)
        /**
         * Set only after re-parsing succeeds, so a failure leaves the method unallocated.
         */
        scope.preambleEnds[key] = endSlot
        return Prepared(reparsed, target2)
    }

    /**
     * Activates [operation]'s slots around [body], which emits a site's splice. The slots come from the
     * preamble this method got, so this cannot run before [prepare].
     */
    fun <T> emitting(operation: PatchOperation.Inject, methodKey: String, body: () -> T): T {
        val scope = scoped.get() ?: error("share lowering requires a class-lowering scope")
        // The lookup uses the scope's current owner, so owner must name the same package the
        // shares were declared under.
        val slots = operation.shares.map { share ->
            checkNotNull(scope.slots[slotKey(methodKey, scope.owner, share.id)]) {
                "share '${share.id}' has no allocated slot; the preamble did not run"
            }
        }
        // Nested emissions restore the outer slot list on exit.
        val previous = emission.get()
        emission.set(Emission(slots))
        try {
            return body()
        } finally {
            emission.set(previous)
        }
    }

    private val emission = ThreadLocal<Emission?>()

    fun active(): Emission? = emission.get()

    /** Preloads every active slot, in declaration order. */
    fun loadShares(builder: CodeBuilder) {
        // Outside emitting, nothing is loaded.
        val current = active() ?: return
        for (slot in current.slots) builder.aload(slot)
    }

    /**
     * Pushes the initial value of a share's `LocalRef`: the type's zero, boxed for primitives, or null
     * for reference types.
     */
    private fun emitShareZero(builder: CodeBuilder, type: ClassDesc) {
        // Boolean, byte, short, char and int all start from iconst_0 and are boxed to their own
        // wrapper; object and array descriptors start as null.
        when (type.descriptorString()) {
            "Z" -> { builder.iconst_0(); builder.emitBox(type) }
            "B", "S", "C", "I" -> { builder.iconst_0(); builder.emitBox(type) }
            "J" -> { builder.lconst_0(); builder.emitBox(type) }
            "F" -> { builder.fconst_0(); builder.emitBox(type) }
            "D" -> { builder.dconst_0(); builder.emitBox(type) }
            else -> builder.aconst_null()
        }
    }
}
