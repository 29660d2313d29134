package dev.marrow.weave.engine.sites

import dev.marrow.weave.Injection
import dev.marrow.weave.Last
import dev.marrow.weave.Scope
import dev.marrow.weave.Scopes
import dev.marrow.weave.bootstrap.FunctionalFactory
import dev.marrow.weave.bootstrap.Sites
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.Comparator
import java.util.IdentityHashMap
import kotlin.collections.ArrayDeque
import kotlin.jvm.JvmStatic

/**
 * The attachments to a single site, composed into one method handle that is recomposed
 * and published to [handle] whenever they change.
 *
 * Attachments without a receiver are shared by every call. Attachments scoped to an
 * instance are held weakly and composed per receiver: up to [GUARDS] receivers through a
 * chain of identity guards, beyond that through an identity table consulted once per call.
 */
public class SlotChain(
    private val description: SiteDescription,
    private val handle: Sites.Handle,
    private val receiverType: Class<*>?,
    private val methodStatic: Boolean,
    // The targeted method, invoked again when a method entry re-enters its body.
    private val targetMethod: () -> MethodHandle,
    // The emitter's layout of the site; required by node sites.
    @Volatile private var layout: SiteEmitter.Layout? = null,
    // The site a re-entered node body takes its payload from.
    private val resume: Sites.Handle? = null,
    // The site a constructor's return handlers run at.
    private val returning: Sites.Handle? = null,
) {
    private val slots = ArrayList<Slot>()

    // Mounts that keep the site composed even while they have no attachments.
    private val carriers = Collections.newSetFromMap(IdentityHashMap<Any, Boolean>())

    // The shared attachments the per-receiver chains were last composed over, and those
    // chains by their single attachment, published together.
    @Volatile
    private var composed: Pair<List<Slot>, Map<Slot, MethodHandle>> = NONE_COMPOSED

    // The target with every operand after the receiver bound to its default value, taking
    // the receiver (ignored for a static target) and returning Object.
    private val resumption: MethodHandle by lazy {
        // Every operand after the receiver is bound to its default. A static target ignores the
        // leading Object, and asType turns a void result into null. For example, (Foo, int,
        // String)V becomes (Object)Object.
        val target = targetMethod()
        val type = target.type()
        val leading = if (methodStatic) 0 else 1
        val defaults = (leading until type.parameterCount()).map { defaultOf(type.parameterType(it)) }
        var bound = MethodHandles.insertArguments(target, leading, *defaults.toTypedArray())
        if (methodStatic) bound = MethodHandles.dropArguments(bound, 0, Any::class.java)
        bound.asType(MethodType.methodType(Any::class.java, Any::class.java))
    }

    // The continuation a constructor's return handler gets when it has nothing to carry.
    private var settled: MethodHandle? = null

    // The continuation a constructor's return handler gets when it carries a capture over:
    // proceeding from it fails, since the body has already run.
    private var refusing: MethodHandle? = null

    private val carrier: Boolean get() = carriers.isNotEmpty()

    /**
     * Attaches one handler, replacing an attachment of the same origin, receiver and mount.
     * A non-null [receiver] scopes the handler to that instance, which is held weakly.
     * A description with a parent origin is not attached again when an attachment of the
     * same call with a body of the same class exists.
     */
    @Synchronized
    public fun attach(
        description: SiteDescription,
        owner: String,
        receiver: Any?,
        body: Any,
        invoke: MethodHandle,
        last: Last<*>?,
        mount: Any,
    ) {
        // A parent-origin description is skipped when an attachment of the same call already has a
        // body of this class.
        if (description.parentOrigin != null &&
            slots.any { it.sameCall(description, receiver, mount) && it.body?.javaClass == body.javaClass }) return

        publish(Slot(description, owner, receiver?.let(::WeakReference), body, invoke, last, mount))
    }

    /**
     * Attaches a handler whose body is taken from the current frame at run time. Attaching
     * the same origin from the same mount again has no effect.
     */
    @Synchronized
    public fun attachFromFrames(description: SiteDescription, owner: String, invoke: MethodHandle, mount: Any) {
        if (slots.any { it.fromFrame && it.mount === mount && it.description.origin == description.origin }) return

        publish(Slot(description, owner, null, null, invoke, null, mount))
    }

    /** Registers [mount] as a carrier, composing the site even when nothing is attached. */
    @Synchronized
    public fun attachCarrier(mount: Any) {
        carriers.add(mount)
        // With attachments present the site is already composed, and adding a carrier changes
        // nothing.
        if (slots.isEmpty()) {
            handle.compose { inactive -> fold(inactive!!, emptyList()) }
        }
    }

    /** Removes every attachment and the carrier of [mount], resetting the site when nothing remains. */
    @Synchronized
    public fun detach(mount: Any) {
        val remaining = slots.filterNot { it.mount === mount }
        val carried = carriers.remove(mount)
        // Nothing removed means no recomposition.
        if (remaining.size == slots.size && !carried) return

        slots.clear(); slots.addAll(remaining)
        // Clearing the cache as well keeps a later fold from reusing chains composed over removed
        // attachments.
        if (slots.isEmpty() && carriers.isEmpty()) { composed = NONE_COMPOSED; handle.reset() }
        else handle.compose { inactive -> fold(inactive!!, slots.toList()) }
    }

    /** Adopts a new layout and recomposes, unless nothing is attached or carried. */
    @Synchronized
    public fun relayout(layout: SiteEmitter.Layout) {
        this.layout = layout
        composed = NONE_COMPOSED
        if (slots.isEmpty() && carriers.isEmpty()) return
        handle.compose { inactive -> fold(inactive!!, slots.toList()) }
    }

    /** Adds [slot] in place of the attachment of the same call, dropping collected receivers. */
    private fun publish(slot: Slot) {
        // Besides the attachment the new slot replaces, this drops every attachment whose receiver
        // has been collected, so dead receivers do not accumulate.
        val base = slots.filter {
            it.receiver?.refersTo(null) != true &&
                !it.sameCall(slot.description, slot.receiver?.get(), slot.mount)
        }
        val next = base + slot
        // The chain is composed before the stored list is replaced, so if composing throws, the
        // attachments stay as they were.
        handle.compose { inactive -> fold(inactive!!, next) }
        slots.clear(); slots.addAll(next)
    }

    /** The body classes of [mount]'s attachments. */
    @Synchronized
    public fun bodyClasses(mount: Any): Set<Class<*>> {
        val out = HashSet<Class<*>>()
        for (slot in slots) {
            if (slot.mount !== mount) continue
            // Without a body, the handler's first parameter type.
            out.add(slot.body?.javaClass ?: slot.invoke.type().parameterType(0))
        }
        return out
    }

    private fun fold(inactive: MethodHandle, attached: List<Slot>): MethodHandle {
        // Attachments whose receiver has been collected drop out.
        val slots = attached.filterNot { it.receiver?.refersTo(null) == true }
        val ops = inactive.type()
        // With a receiver type the receiver is an extra trailing parameter of the site. The
        // inactive path ignores it.
        val site = if (receiverType != null) ops.appendParameterTypes(receiverType) else ops
        val base = if (receiverType != null) MethodHandles.dropArguments(inactive, ops.parameterCount(), receiverType) else inactive
        val shared = slots.filter { it.receiver == null }
        val chain = compose(shared, Ctx(site, ops.parameterCount()), base)
        val receivers = IdentityHashMap<Any, MutableList<Slot>>()
        for (slot in slots) slot.receiver?.get()?.let { receivers.getOrPut(it) { ArrayList() }.add(slot) }
        // With no receiver-scoped attachments left, the cache is cleared so no later fold reuses
        // chains composed over stale shared attachments.
        if (receivers.isEmpty()) { composed = NONE_COMPOSED; return chain }
        // Without a receiver type the receiver is the site's first parameter.
        val self = receiverType ?: site.parameterType(0)
        // A receiver's chain over a single attachment can be reused when the shared
        // attachments are the very ones it was composed over.
        val (previouslyShared, old) = composed
        // Compared element by element by identity, so a replaced shared attachment with equal
        // fields still forces recomposition.
        val sameShared = previouslyShared.size == shared.size &&
            previouslyShared.indices.all { previouslyShared[it] === shared[it] }
        val capacities = IdentityHashMap<Slot, MethodHandle>()

        // Only a receiver with exactly one attachment has its chain cached in capacities, keyed by
        // that attachment.
        fun chainFor(mine: List<Slot>): MethodHandle {
            val one = mine.singleOrNull()
            val own = (if (sameShared && one != null) old[one] else null)
                ?: compose(shared + mine, Ctx(site, ops.parameterCount()), base)
            if (one != null) capacities[one] = own
            return own
        }

        if (receivers.size <= GUARDS) {
            var out = chain
            for (mine in receivers.values) {
                // Each guard is added over the previous result, so the last receiver added is
                // tested first. SAME holds the receiver only through its weak reference.
                out = MethodHandles.guardWithTest(
                    onReceiver(SAME.bindTo(mine.first().receiver), site, self),
                    chainFor(mine),
                    out,
                )
            }
            composed = shared to capacities
            return out
        }
        val type = chain.type()
        // One attachment per receiver, all of the same origin and body class: the body can
        // be looked up per call and passed to a single chain.
        val multi = receivers.values.flatten()
        val anatomy = multi.first()
        val flat = receivers.values.all { it.size == 1 } && multi.all {
            it.description.origin == anatomy.description.origin &&
                it.body != null && it.body.javaClass == anatomy.body?.javaClass
        }
        if (flat && description.kind == SiteKind.METHOD && !methodStatic && receiverType == null) {
            // The per-receiver attachment must tie in ORDER with every other per-receiver one and
            // sort ahead of every shared one. Wrapping it outermost over the shared chain then
            // gives the same order compose would.
            val ordered = multi.all { ORDER.compare(it, anatomy) == 0 } &&
                shared.all { ORDER.compare(anatomy, it) < 0 }
            if (ordered) {
                val bodies = IdentityHashMap<Any, Any>()
                for ((holder, mine) in receivers) bodies[holder] = mine.single().body!!
                // The shared handlers wrap the re-entry, and the looked-up body is passed to the
                // per-receiver handler as its leading argument.
                var tail = reentry(site)
                for (slot in shared.sortedWith(ORDER).asReversed()) tail = wrappingMethod(slot, tail, site, data = false)
                val withBody = wrappingMethod(anatomy, tail, site, data = true)
                // A receiver without a body runs the shared attachments alone.
                val resolved = if (shared.isEmpty()) base else tail
                // The test reads the body folded in as the leading argument. A receiver missing
                // from the table gets null and takes the other branch.
                val test = MethodHandles.dropArguments(HAS_BODY, 1, type.parameterList())
                val dispatched = MethodHandles.guardWithTest(test, withBody,
                    MethodHandles.dropArguments(resolved, 0, Any::class.java))
                val bodyOf = MethodHandles.insertArguments(BODY_OF, 0, Receivers(bodies))
                // The chain ends in a re-entry of the target, so the marked re-entrant call has to
                // be let through to the body.
                return consumingMark(
                    MethodHandles.foldArguments(dispatched, onReceiver(bodyOf, site, self)),
                    site,
                )
            }
        }
        val byOwner = IdentityHashMap<Any, MethodHandle>()
        for ((holder, mine) in receivers) {
            byOwner[holder] = chainFor(mine)
        }
        composed = shared to capacities
        // byMap picks the receiver's chain, or the shared one when the receiver is null or absent,
        // and the invoker calls it with the site's own arguments.
        val map = MethodHandles.insertArguments(BY_MAP, 0, Receivers(byOwner), chain)
        return MethodHandles.foldArguments(MethodHandles.invoker(type), onReceiver(map, site, self))
    }

    /** Adapts [on], taking only the receiver, to the parameters of [site]. */
    private fun onReceiver(on: MethodHandle, site: MethodType, receiver: Class<*>): MethodHandle {
        val typed = on.asType(MethodType.methodType(on.type().returnType(), receiver))
        // The receiver is the last parameter when receiverType is set, otherwise the first.
        return if (receiverType != null) MethodHandles.dropArguments(typed, 0, site.parameterList().dropLast(1))
        else MethodHandles.dropArguments(typed, 1, site.parameterList().drop(1))
    }

    private fun compose(slots: List<Slot>, ctx: Ctx, inactive: MethodHandle): MethodHandle {
        val ordered = slots.sortedWith(ORDER)
        return when (description.kind) {
            SiteKind.METHOD -> entry(ordered, ctx, inactive)
            SiteKind.DELEGATION -> delegating(ordered, ctx)
            SiteKind.CREATION -> creation(ordered, ctx)
            SiteKind.CALL, SiteKind.FIELD_READ -> inner(ordered, ctx, inactive)
            SiteKind.FIELD_WRITE, SiteKind.LOCAL_WRITE, SiteKind.LOCAL_READ, SiteKind.CONDITION -> node(ordered, ctx)
        }
    }

    /**
     * Builds [slot]'s step over [next]. A slot without a body takes it from the current
     * frame, and is passed over when the frame has none.
     */
    private fun step(
        slot: Slot, next: MethodHandle, type: MethodType, make: (data: Boolean) -> MethodHandle,
    ): MethodHandle {
        // A slot with its own body is a plain step. One taking its body from the frame tests for
        // that body per call and falls through to next when there is none.
        if (!slot.fromFrame) return make(false)
        val body = make(true)
        val test = MethodHandles.dropArguments(HAS_BODY, 1, type.parameterList())
        val select = MethodHandles.guardWithTest(test, body, MethodHandles.dropArguments(next, 0, Any::class.java))
        // FRAME_BODY looks the body up by the slot's origin, and its result is folded in as the
        // leading argument the test and the data step take.
        return MethodHandles.foldArguments(select, MethodHandles.insertArguments(FRAME_BODY, 0, slot.description.origin))
    }

    /** Call and field-read sites: each attachment wraps the next, innermost the inactive path. */
    private fun inner(ordered: List<Slot>, ctx: Ctx, inactive: MethodHandle): MethodHandle {
        var next = inactive
        for (slot in ordered.asReversed()) {
            val below = next
            next = step(slot, below, ctx.site) { data ->
                if (slot.injects) injecting(slot, below, ctx.site, (0 until ctx.ops).toList(), ctx.self, data)
                else around(slot, below, ctx, data)
            }
        }
        return next
    }

    /** An around handler at a call site, given a scope that proceeds to [next]. */
    private fun around(slot: Slot, next: MethodHandle, ctx: Ctx, data: Boolean): MethodHandle {
        val site = ctx.site; val n = site.parameterCount()
        val onto: List<Class<*>> = if (data) listOf(Any::class.java) else emptyList()
        val proceed = scope("inner${ctx.ops}")
        val proceedN = MethodHandles.insertArguments(proceed, 1, erased(next)).asCollector(Array<Any>::class.java, n)
        // With extra parameters the last one is the scope's self, moved to the front.
        val proceedAll = if (ctx.extra.isEmpty()) MethodHandles.insertArguments(proceedN, 0, null as Any?)
            .asType(MethodType.methodType(Any::class.java, site.parameterList()))
        else proceedN.asType(MethodType.methodType(Any::class.java, ctx.extra + site.parameterList())).let { p ->
            MethodHandles.permuteArguments(p, MethodType.methodType(Any::class.java, site.parameterList()),
                *IntArray(n + 1) { i -> if (i == 0) n - 1 else i - 1 })
        }
        // The handler sees the optional body, the scope, and only the operands. The extra
        // parameters after them are dropped.
        val body = (if (data) slot.invoke else slot.bound!!)
            .asType(MethodType.methodType(site.returnType(), onto + listOf(Any::class.java) + site.parameterList().take(ctx.ops)))
            .let { MethodHandles.dropArguments(it, onto.size + 1 + ctx.ops, ctx.extra) }
        // The scope is folded in right after the optional body argument, so the handler's second
        // slot receives it.
        val scoped = MethodHandles.foldArguments(body, onto.size, proceedAll)
        // The self index shifts by one when a body argument leads.
        return recorded(slot, scoped, if (ctx.self < 0) -1 else onto.size + ctx.self)
    }

    /**
     * Node sites (field writes, local reads and writes, conditions). An eager layout ends in
     * the value operand itself; otherwise the chain ends by re-entering the body through
     * [reenter], which computes the original value.
     */
    private fun node(ordered: List<Slot>, ctx: Ctx): MethodHandle {
        // Node sites cannot compose without a layout, since the tail depends on it.
        val layout = this.layout ?: throw IllegalStateException("${description.site} was installed without a layout")
        val site = ctx.site; val n = site.parameterCount(); val recv = if (layout.receiver) 1 else 0
        // An eager layout passes the single value operand. Otherwise the live-ins are passed to
        // the re-entry.
        val values = if (layout.eager) 1 else layout.liveIns
        val generic = site.changeReturnType(Any::class.java)
        // The eager tail returns the operand just after the optional receiver and ignores the
        // rest.
        val tail = if (layout.eager) {
            MethodHandles.dropArguments(
                MethodHandles.dropArguments(MethodHandles.identity(site.parameterType(recv)).asType(MethodType.methodType(Any::class.java, site.parameterType(recv))),
                    0, site.parameterList().subList(0, recv)), recv + 1, site.parameterList().subList(recv + 1, n))
        } else {
            val resume = this.resume ?: throw IllegalStateException("${description.site} has no resume site")
            // The resume site is composed to hand the pending payload to the re-entered body.
            resume.compose { RESUME_TAKE }
            val collect = MethodHandles.insertArguments(REENTER, 0, this, layout.region)
                .asCollector(0, Array<Any>::class.java, recv + values)
            (if (ctx.self < 0) MethodHandles.insertArguments(collect, recv + values, null as Any?) else collect).asType(generic)
        }
        var next = tail
        for (slot in ordered.asReversed()) {
            val below = next
            next = step(slot, below, generic) { data ->
                if (slot.injects) injecting(slot, below, generic, (0 until recv).toList(), ctx.self, data)
                else aroundNode(slot, below, site, recv, ctx.self, data)
            }
        }
        return next.asType(site)
    }

    /** An around handler at a node site, given a scope that proceeds to [next]. */
    private fun aroundNode(
        slot: Slot, next: MethodHandle, site: MethodType, recv: Int, self: Int, data: Boolean,
    ): MethodHandle {
        val ops = site.parameterList(); val n = ops.size
        val onto: List<Class<*>> = if (data) listOf(Any::class.java) else emptyList()
        val proceed = scope("node$recv")
        // next is spread, so the scope proceeds by calling it with the operand array.
        val proceedN = MethodHandles.insertArguments(proceed, 1, erased(next).asSpreader(Array<Any>::class.java, n))
            .asCollector(Array<Any>::class.java, n)
        // With a self, that operand is copied to the front for the scope. For self 1 of three
        // operands the reorder is [1, 0, 1, 2].
        val proceedAll = if (self < 0) MethodHandles.insertArguments(proceedN, 0, null as Any?)
            .asType(MethodType.methodType(Any::class.java, ops))
        else proceedN.asType(MethodType.methodType(Any::class.java, listOf(ops[self]) + ops)).let { p ->
            MethodHandles.permuteArguments(p, MethodType.methodType(Any::class.java, ops),
                *IntArray(n + 1) { i -> if (i == 0) self else i - 1 })
        }
        // The handler sees only the receiver operand, if any. The value operands are dropped.
        val body = (if (data) slot.invoke else slot.bound!!)
            .asType(MethodType.methodType(Any::class.java, onto + listOf(Any::class.java) + ops.subList(0, recv)))
            .let { MethodHandles.dropArguments(it, onto.size + 1 + recv, ops.subList(recv, ops.size)) }
        val scoped = MethodHandles.foldArguments(body, onto.size, proceedAll)
        return recorded(slot, scoped, if (self < 0) -1 else onto.size + self)
    }

    /** Re-runs the body against [operands] and returns the value it reports for the node. */
    private fun reenter(region: Int, operands: Array<Any?>, self: Any?): Any? {
        val layout = this.layout!!
        // The payload starts with two bookkeeping slots, and the receiver operand is left out.
        // With a receiver and three operands it is [region, UNREPORTED, op1, op2], four long.
        val recv = if (layout.receiver) 1 else 0
        val payload = arrayOfNulls<Any>(2 + operands.size - recv)
        payload[0] = region; payload[1] = UNREPORTED
        System.arraycopy(operands, recv, payload, 2, operands.size - recv)
        // The resumed body takes the payload and reports the value into its second slot.
        PENDING.set(payload)
        try { resumption.invokeExact(self) } finally { PENDING.set(null) }
        val reported = payload[1]
        // The check is by identity against the sentinel, so a body that reports null still counts
        // as reported.
        if (reported === UNREPORTED) {
            throw IllegalStateException(
                "${description.origin}: the original value of ${description.site} was not computed")
        }
        return reported
    }

    /**
     * Delegation sites: handlers wrap inward, and the innermost records the operands the
     * handler proceeded with. The recorded operands are what the delegation is made with.
     */
    private fun delegating(ordered: List<Slot>, ctx: Ctx): MethodHandle {
        val n = ctx.ops
        val site = MethodType.methodType(Void.TYPE, ctx.site.parameterList())
        // The innermost step records the operands instead of delegating. The delegation is then
        // made with what was recorded.
        var dispatch = MethodHandles.insertArguments(RECORD, 0, this)
            .asCollector(Array<Any>::class.java, n).asType(site)
        for (slot in ordered.asReversed()) {
            val nested = dispatch
            if (slot.injects) {
                dispatch = injecting(slot, dispatch, site, (0 until n).toList(), -1, false)
                continue
            }
            val maker = scope("proceed$n")
            val proceed = MethodHandles.insertArguments(maker, 0, null as Any?, erased(nested))
                .asCollector(Array<Any>::class.java, n).asType(MethodType.methodType(Any::class.java, site.parameterList()))
            val body = slot.bound!!.asType(MethodType.methodType(Void.TYPE, listOf(Any::class.java) + site.parameterList()))
            dispatch = MethodHandles.foldArguments(body, proceed)
        }
        val entry = erased(dispatch).asSpreader(Array<Any>::class.java, n)
        // DELEGATING runs the chain inside a fresh Once frame and returns the recorded operands.
        return MethodHandles.insertArguments(DELEGATING, 0, this, entry).asCollector(Array<Any>::class.java, n)
            .asType(ctx.site)
    }

    /** Records the operands a delegation proceeded with; it must proceed exactly once. */
    private fun record(operands: Array<Any?>) {
        // Only the innermost frame counts, and only when it belongs to this chain. A proceed from
        // a nested chain's frame falls through to the error.
        ONCE.get().lastOrNull()?.takeIf { it.chain === this }?.let { frame ->
            check(frame.operands == null) {
                "${description.origin}: the delegation to ${description.member?.display()} proceeded " +
                    "twice; it must proceed exactly once"
            }
            frame.operands = operands
            return
        }
        throw IllegalStateException("${description.origin}: a delegation proceeded outside its handler")
    }

    /** Runs the delegation's handlers and returns the operands they proceeded with. */
    private fun delegating(nest: MethodHandle, operands: Array<Any?>): Array<Any?> {
        val frames = ONCE.get()
        val frame = Once(this)
        frames.addLast(frame)
        // The frame is popped even when a handler throws, so a failure does not leave it on this
        // thread's stack.
        try { nest.invokeExact(operands) } finally { frames.removeLast() }
        return frame.operands ?: throw IllegalStateException(
            "${description.origin}: the delegation to ${description.member?.display()} did not proceed; " +
                "it must proceed exactly once")
    }

    private fun entry(ordered: List<Slot>, ctx: Ctx, inactive: MethodHandle): MethodHandle {
        if (ordered.isEmpty()) return inactive
        // With only injecting handlers nothing proceeds, so they run before the inactive path
        // without any re-entry.
        val proceeds = ordered.any { !it.injects }
        // Constructors are handled apart because their body cannot be reached by calling the
        // target again.
        if (description.targetName == "<init>") return constructing(ordered, ctx, inactive)
        var next = if (proceeds) reentry(ctx.site) else inactive
        for (slot in ordered.asReversed())
            next = wrappingMethod(slot, next, ctx.site, data = false)
        return if (proceeds) consumingMark(next, ctx.site) else next
    }

    /**
     * A constructor entry: entry handlers run through [CONSTRUCTING], which records the
     * operands the body proceeds with, and return handlers run at the [returning] site.
     */
    private fun constructing(ordered: List<Slot>, ctx: Ctx, inactive: MethodHandle): MethodHandle {
        val site = ctx.site; val n = site.parameterCount()
        // Entry keeps injecting handlers and around handlers, except those whose whole body runs
        // at return.
        val atEntry = ordered.filterNot { !it.injects && it.halves == WHOLE_AT_RETURN }
        // Return handlers run in reverse of the entry order.
        val atReturn = ordered.filter { !it.injects && it.halves != WHOLE_AT_ENTRY }.asReversed()
        // Operand 0 is the instance under construction, so the scope proceeds with one operand
        // fewer.
        val proceed = scope("proceed${n - 1}")
        // Returns the instance, its first argument, and ignores the n - 1 operands.
        settled = MethodHandles.dropArguments(MethodHandles.identity(Any::class.java), 1,
            List(n - 1) { Any::class.java })
        // Proceeding from this continuation always fails with the message, whatever it is called
        // with.
        refusing = MethodHandles.dropArguments(MethodHandles.insertArguments(REFUSE_PROCEED, 0,
            description.origin + ": this(...) after the body of " + description.method +
                " ran; a constructor's body runs exactly once"), 0, List(n) { Any::class.java })
        // Without return handlers the returning site keeps its inactive path.
        returning?.compose { back ->
            if (atReturn.isEmpty()) back
            else MethodHandles.insertArguments(RETURNING, 0, this, atReturn, proceed)
                .asCollector(Array<Any>::class.java, back.type().parameterCount())
                .asType(back.type())
        }
        // With no around handler at entry, nothing has to proceed exactly once, so CONSTRUCTING
        // and its bookkeeping are skipped.
        if (atEntry.none { !it.injects }) {
            // Only injecting handlers run at entry: they wrap the body directly.
            var entryNext = inactive
            for (slot in atEntry.asReversed())
                entryNext = wrappingMethod(slot, entryNext, site, data = false)
            return entryNext
        }

        // The innermost step records the operands and returns the instance.
        var next = MethodHandles.insertArguments(RECORD_BODY, 0, this)
            .asCollector(Array<Any>::class.java, n).asType(site.changeReturnType(Any::class.java))
        for (slot in atEntry.asReversed())
            next = if (slot.injects) wrappingMethod(slot, next, site, data = false)
            else wrappingConstructor(slot, next, site, proceed)
        val entryChain = erased(next).asSpreader(Array<Any>::class.java, n)
        return MethodHandles.insertArguments(CONSTRUCTING, 0, this, entryChain)
            .asCollector(Array<Any>::class.java, n).asType(site)
    }

    /** An entry handler of a constructor, run through [prefix]. */
    private fun wrappingConstructor(
        slot: Slot, next: MethodHandle, site: MethodType, proceed: MethodHandle,
    ): MethodHandle {
        return MethodHandles.insertArguments(PREFIX, 0, this, slot, proceed, erased(next))
            .asCollector(Array<Any>::class.java, site.parameterCount())
            .asType(site.changeReturnType(Any::class.java))
    }

    /** Records the operands the constructor's body proceeds with; it must proceed exactly once. */
    private fun recordBody(operands: Array<Any?>): Any? {
        ONCE.get().lastOrNull()?.takeIf { it.chain === this }?.let { frame ->
            check(frame.operands == null) {
                "${description.origin}: the body of ${description.method} proceeded twice; it must proceed exactly once"
            }
            frame.operands = operands
            return operands[0]
        }
        throw IllegalStateException("${description.origin}: the constructor's body proceeded outside its handler")
    }

    private fun prefix(slot: Slot, proceed: MethodHandle, next: MethodHandle, operands: Array<Any?>): Any? {
        // A constructor handler must run inside the Once frame pushed by constructing.
        val once = ONCE.get().lastOrNull()?.takeIf { it.chain === this }
            ?: throw IllegalStateException("${description.origin}: the constructor's handler ran outside its entry")
        val made = proceed.invokeExact(operands[0], next, operands)
        val scope = made as Scope<*, *>
        // The scope starts out carrying the Once frame. Only an array the handler leaves in its
        // place is carried to return.
        scope.carried = once
        slot.atEntry.invokeExact(erasedScope(scope), operands)
        // A capture the handler left on its scope is carried to its return handler.
        val carried = scope.carried
        @Suppress("UNCHECKED_CAST")
        if (carried is Array<*>) once.suffixes.add(Suffix(slot, carried as Array<Any?>))
        return operands[0]
    }

    private fun constructing(entryChain: MethodHandle, operands: Array<Any?>): Any {
        val once = Once(this)
        ONCE.get().addLast(once)
        // The Once frame is popped in the finally on both paths.
        try { entryChain.invokeExact(operands) }
        catch (e: Throwable) {
            // Close the frames the failed body opened, innermost first.
            once.frames.asReversed().forEach(Frames::remove)
            throw e
        } finally { ONCE.get().removeLast() }
        val recorded = once.operands ?: throw IllegalStateException(
            "${description.origin}: the body of ${description.method} did not run; the handler " +
                "must call this(...) exactly once")
        // Kept until the constructor returns, identified by the instance under construction.
        if (once.suffixes.isNotEmpty() || once.frames.isNotEmpty())
            BUILDINGS.get().addLast(Building(operands[0], once.suffixes, once.frames))
        return recorded
    }

    private fun returning(slots: List<Slot>, proceed: MethodHandle, operands: Array<Any?>): Any {
        val self = operands[0]
        // The pending construction is taken, and its frames closed, even when the handlers do not
        // run.
        val building = takeBuilding(self)
        building?.frames?.asReversed()?.forEach(Frames::remove)
        // The last operand tells whether the return handlers run at all.
        val called = operands[operands.size - 1] as Int
        if (called == 0) return Sites.CONTINUE
        for (slot in slots) {
            val carrying = when (slot.halves) {
                WHOLE_AT_RETURN -> null
                // A carried handler whose entry left no capture is skipped at return.
                CARRIED -> building?.suffixes?.firstOrNull { it.slot === slot }?.moved ?: continue
                else -> EMPTY
            }
            // Only a handler that carries nothing may proceed. Once a capture is carried the body
            // has run, and proceeding fails.
            val bail = if (carrying == null) settled!! else refusing!!
            val made = proceed.invokeExact(self, bail, operands)
            val scope = made as Scope<*, *>
            if (carrying != null) scope.carried = carrying
            slot.atReturn.invokeExact(erasedScope(scope), operands)
        }
        return Sites.CONTINUE
    }

    // Widens the static type, so an exact invocation passes the scope as Object.
    private fun erasedScope(scope: Any): Any = scope

    /** Takes the pending construction of [self], most recent first. */
    private fun takeBuilding(self: Any?): Building? {
        val stack = BUILDINGS.get()
        if (stack.isEmpty()) return null
        // Usually the most recent construction; otherwise the latest one for this instance.
        // Returns null when there is none.
        if (stack.last().self === self) return stack.removeLast()
        val index = stack.indexOfLast { it.self === self }
        return if (index < 0) null else stack.removeAt(index)
    }

    /** Lets the original body run when the call is the re-entry marked by [reentry]. */
    private fun consumingMark(continued: MethodHandle, site: MethodType): MethodHandle {
        // A matching mark is consumed, and the call returns Sites.CONTINUE so the original body
        // runs. Any other call goes through the handlers.
        val consume = onMethodReceiver(CONSUME_MARK.bindTo(this), site)
        val runBody = MethodHandles.dropArguments(MethodHandles.constant(Any::class.java, Sites.CONTINUE), 0,
            site.parameterList())
        return MethodHandles.guardWithTest(consume, runBody, continued)
    }

    /** Calls the target again with the receiver marked, so the re-entered site runs the body. */
    private fun reentry(site: MethodType): MethodHandle {
        val marking = onMethodReceiver(MARK.bindTo(this), site)
        val target = targetMethod()
        // A void target yields Unit, so the chain always returns Object.
        val valued = if (target.type().returnType() == Void.TYPE) MethodHandles.filterReturnValue(target, UNIT) else target
        // The receiver is marked before the target is called again.
        return MethodHandles.foldArguments(valued.asType(site.changeReturnType(Any::class.java)), marking)
    }

    /** Adapts [action], taking the receiver, to [site]; without a receiver it gets null. */
    private fun onMethodReceiver(action: MethodHandle, site: MethodType): MethodHandle =
        if (selfFirst) MethodHandles.dropArguments(
            action.asType(MethodType.methodType(action.type().returnType(), site.parameterType(0))),
            1, site.parameterList().drop(1))
        else MethodHandles.dropArguments(MethodHandles.insertArguments(action, 0, null as Any?), 0, site.parameterList())

    /** A handler taking an [Injection] and the [seen] operands, run before [next]. */
    private fun injecting(
        slot: Slot, next: MethodHandle, site: MethodType, seen: List<Int>, self: Int, data: Boolean,
    ): MethodHandle {
        val prefix = if (data) 1 else 0
        val leading: List<Class<*>> = if (data) listOf(Any::class.java) else emptyList()
        val raw = if (data) slot.invoke else slot.bound!!
        val typed = raw.asType(MethodType.methodType(Void.TYPE,
            leading + Injection::class.java + seen.map { site.parameterType(it) }))
        var effect = MethodHandles.collectArguments(typed, prefix, INJECTION)
        val order = ArrayList<Int>()
        if (data) order.add(0)
        // Without a self, the Injection is made from null. The order lists the body argument, the
        // self and then the seen operands.
        if (self < 0) effect = MethodHandles.insertArguments(effect, prefix, null as Any?)
        else order.add(prefix + self)
        order.addAll(seen.map { prefix + it })
        val parameters = leading + site.parameterList()
        effect = effect.asType(MethodType.methodType(Void.TYPE, order.map { parameters[it] }))
        // Parameters missing from the order are never passed to the handler. For example, with a
        // body and self 0 over operands 1 and 2, the order is [0, 1, 2, 3].
        effect = MethodHandles.permuteArguments(effect, MethodType.methodType(Void.TYPE, parameters), *order.toIntArray())
        val continued = if (data) MethodHandles.dropArguments(next, 0, Any::class.java) else next
        return MethodHandles.foldArguments(continued, effect)
    }

    /** Records [step]'s result into the slot's [Last], keyed by the self at [selfIndex]. */
    private fun recorded(slot: Slot, step: MethodHandle, selfIndex: Int, selfOf: MethodHandle? = null): MethodHandle {
        // Without a Last, the step is returned unchanged.
        val last = slot.last ?: return step
        val params = step.type().parameterList()
        var keep = MethodHandles.insertArguments(KEEP, 0, last)
        if (selfIndex < 0) {
            keep = MethodHandles.dropArguments(MethodHandles.insertArguments(keep, 1, null as Any?), 1, params)
        } else {
            val selfType = params[selfIndex]
            val typed = if (selfOf != null)
                // At creation sites the self is read from the frame.
                MethodHandles.filterArguments(keep, 1, selfOf.asType(MethodType.methodType(Any::class.java, selfType)))
            else keep.asType(MethodType.methodType(Any::class.java, Any::class.java, selfType))
            // keep receives the step's result and the operand at selfIndex, and returns the result
            // unchanged.
            keep = MethodHandles.permuteArguments(typed,
                MethodType.methodType(Any::class.java, listOf(Any::class.java) + params), 0, 1 + selfIndex)
        }
        return MethodHandles.foldArguments(keep, step.asType(step.type().changeReturnType(Any::class.java)))
            .asType(step.type())
    }

    private val selfFirst: Boolean get() = description.kind == SiteKind.METHOD && !methodStatic

    /** [handle] with every type erased to Object, a void result becoming [Unit]. */
    private fun erased(handle: MethodHandle): MethodHandle {
        val valued = if (handle.type().returnType() == Void.TYPE) MethodHandles.filterReturnValue(handle, UNIT) else handle
        return valued.asType(valued.type().generic())
    }

    /** A handler at a method entry, given a scope that proceeds to [next]. */
    private fun wrappingMethod(slot: Slot, next: MethodHandle, site: MethodType, data: Boolean = false): MethodHandle {
        val n = site.parameterCount()
        if (slot.injects) {
            // An injecting handler sees the operands after the receiver, and the receiver is its
            // self.
            return injecting(slot, next, site, (if (selfFirst) 1 until n else 0 until n).toList(),
                if (selfFirst) 0 else -1, data)
        }
        val ops = site.parameterList()
        val params = if (selfFirst) n - 1 else n
        val maker = MethodHandles.insertArguments(scope("proceed$params"), 1, erased(next))
            .asCollector(Array<Any>::class.java, n)
        val scopeOf = if (selfFirst) {
            // The receiver is copied to the front as the scope's self. For three parameters the
            // reorder is [0, 0, 1, 2].
            MethodHandles.permuteArguments(
                maker.asType(MethodType.methodType(Any::class.java, listOf(ops[0]) + ops)),
                MethodType.methodType(Any::class.java, ops),
                *IntArray(n + 1) { i -> if (i == 0) 0 else i - 1 })
        } else {
            MethodHandles.insertArguments(maker, 0, null as Any?).asType(MethodType.methodType(Any::class.java, ops))
        }
        val seen = if (selfFirst) ops.drop(1) else ops
        val prefix: List<Class<*>> = if (data) listOf(Any::class.java) else emptyList()
        val raw = if (data) slot.invoke else slot.bound!!
        val typed = raw.asType(MethodType.methodType(Any::class.java, prefix + listOf(Any::class.java) + seen))
        // The handler does not take the receiver as an operand, so it is dropped after the scope.
        val body = if (selfFirst) MethodHandles.dropArguments(typed, prefix.size + 1, ops[0]) else typed
        return recorded(slot, MethodHandles.foldArguments(body, prefix.size, scopeOf),
            if (selfFirst) prefix.size else -1)
    }

    private fun mark(receiver: Any?) {
        val current = MARKS.get()
        current.chain = this
        current.receiver = receiver
    }

    private fun consumeMark(receiver: Any?): Boolean {
        val current = MARKS.get()
        // One mark per thread: a later mark overwrites an earlier one. A mark is consumed only by
        // the chain and receiver that set it, compared by identity.
        if (current.chain === this && current.receiver === receiver) {
            current.chain = null
            current.receiver = null
            return true
        }
        return false
    }

    /**
     * Creation sites: the created functional object runs its implementation inside a
     * [Frame] holding the captures and self, with the handlers wrapped around it.
     */
    private fun creation(ordered: List<Slot>, ctx: Ctx): MethodHandle {
        val factory = handle.factory()
        val n = ctx.ops
        val params = factory.instantiatedType().parameterCount()
        val ops = 1 + params
        val execType = MethodType.methodType(Any::class.java, listOf(Frame::class.java) + List(ops) { Any::class.java })
        val impl = factory.impl().let { it.asType(it.type().generic()) }
        val terminal = if (n == 0) {
            // Without captures the frame and the first Object are dropped.
            MethodHandles.dropArguments(impl, 0, Frame::class.java, Any::class.java)
        } else {
            // The captures move behind the parameters and are taken from the frame.
            val rotated = MethodHandles.permuteArguments(impl, MethodType.genericMethodType(params + n),
                *IntArray(n + params) { i -> if (i < n) params + i else i - n })
            val fromFrame = MethodHandles.filterArguments(rotated.asSpreader(Array<Any>::class.java, n), params, CAPTURES_OF)
            MethodHandles.permuteArguments(MethodHandles.dropArguments(fromFrame, 0, Any::class.java), execType,
                *IntArray(params + 2) { i -> if (i == 0) 1 else if (i <= params) i + 1 else 0 })
        }
        var next = terminal
        for (slot in ordered.asReversed()) {
            val below = next
            next = step(slot, below, execType) { data ->
                if (slot.injects) injectingExecution(slot, below, execType, data)
                else aroundExecution(slot, below, ops, data)
            }
        }
        val instantiated = factory.instantiatedType()
        // Frames.pop runs in the finally, so a throwing lambda still closes its frame.
        val run = MethodHandles.tryFinally(MethodHandles.foldArguments(next, PUSH), POP)
            .asType(MethodType.methodType(instantiated.returnType(),
                listOf(Frame::class.java, Any::class.java) + instantiated.parameterList()))
        // The n captures are collected into an array, followed by the self.
        val make = MethodHandles.insertArguments(MAKE, 0, factory, run).asCollector(0, Array<Any>::class.java, n)
        // Without extra parameters the self is null.
        val made = if (ctx.extra.isEmpty()) MethodHandles.insertArguments(make, n, null as Any?) else make
        return made.asType(ctx.site)
    }

    /** An around handler over a lambda's execution; the frame supplies self. */
    private fun aroundExecution(slot: Slot, next: MethodHandle, ops: Int, data: Boolean): MethodHandle {
        val prefix: List<Class<*>> = if (data) listOf(Any::class.java) else emptyList()
        val moved = MethodHandles.permuteArguments(next,
            MethodType.methodType(Any::class.java, List(ops) { Any::class.java } + Frame::class.java),
            *IntArray(ops + 1) { i -> if (i == 0) ops else i - 1 })
        val onward = moved.asSpreader(Array<Any>::class.java, ops + 1)
        // EXECUTION_SCOPE appends the frame to the operands and uses the frame's self.
        val maker = MethodHandles.insertArguments(EXECUTION_SCOPE, 0,
            MethodHandles.insertArguments(scope("node$ops"), 1, onward)).asCollector(Array<Any>::class.java, ops)
        val raw = if (data) slot.invoke else slot.bound!!
        val typed = raw.asType(MethodType.methodType(Any::class.java,
            prefix + listOf(Any::class.java) + List(ops) { Any::class.java }))
        val body = MethodHandles.dropArguments(typed, prefix.size + 1, Frame::class.java)
        return recorded(slot, MethodHandles.foldArguments(body, prefix.size, maker), prefix.size, SELF_OF)
    }

    /** An injecting handler over a lambda's execution; its self is the frame's. */
    private fun injectingExecution(slot: Slot, next: MethodHandle, execType: MethodType, data: Boolean): MethodHandle {
        val prefix: List<Class<*>> = if (data) listOf(Any::class.java) else emptyList()
        val ops = execType.parameterCount() - 1
        val raw = if (data) slot.invoke else slot.bound!!
        var effect = raw.asType(MethodType.methodType(Void.TYPE,
            prefix + listOf(Injection::class.java) + List(ops) { Any::class.java }))
        effect = MethodHandles.collectArguments(effect, prefix.size, INJECTION)
        // The Injection is built from the frame's self.
        effect = MethodHandles.filterArguments(effect, prefix.size, SELF_OF)
        val continued = if (data) MethodHandles.dropArguments(next, 0, Any::class.java) else next
        return MethodHandles.foldArguments(continued, effect)
    }

    private fun scope(name: String): MethodHandle = SCOPE_HANDLES.getValue(name)

    public class Building(public val self: Any?, public val suffixes: List<Suffix>, public val frames: List<Frame>)

    private class Ctx(val site: MethodType, val ops: Int) {
        // The parameters past the operands.
        val extra: List<Class<*>> = site.parameterList().drop(ops)
        // The index of self, the last parameter, when there are extra parameters.
        val self: Int = if (extra.isEmpty()) -1 else site.parameterCount() - 1
    }

    private class Mark { var chain: SlotChain? = null; var receiver: Any? = null }

    public class Once(public val chain: SlotChain) {
        // The operands the handler proceeded with; null until it proceeds.
        var operands: Array<Any?>? = null
        val suffixes = ArrayList<Suffix>()
        // The frames opened while the constructor's body ran.
        val frames = ArrayList<Frame>()

        fun opened(frame: Frame) { frames.add(frame) }
    }

    /** An identity table of weakly held receivers. */
    private class Receivers<V : Any> {
        private val keys: Array<WeakReference<Any>?>
        private val values: Array<Any?>
        private val mask: Int

        constructor(entries: IdentityHashMap<Any, V>) {
            // Open addressing with at least twice the entries, so a probe reaches an empty slot.
            var capacity = 2
            // The capacity is a power of two of at least twice the entries. For 9 entries it
            // doubles from 2 to 32.
            while (capacity < entries.size * 2) capacity *= 2
            keys = arrayOfNulls(capacity); values = arrayOfNulls(capacity); mask = capacity - 1
            for ((receiver, value) in entries) {
                var i = System.identityHashCode(receiver) and mask
                // Linear probing: on a collision, the next index wraps around through the mask.
                while (keys[i] != null) i = (i + 1) and mask
                keys[i] = WeakReference(receiver); values[i] = value
            }
        }

        @Suppress("UNCHECKED_CAST")
        operator fun get(receiver: Any): V? {
            var i = System.identityHashCode(receiver) and mask
            while (true) {
                // At least half the slots are null, so the probe always stops.
                val key = keys[i] ?: return null
                // A key whose referent was collected keeps its slot, so probing passes over it and
                // never matches it.
                if (key.refersTo(receiver)) return values[i] as V
                i = (i + 1) and mask
            }
        }
    }

    public class Slot(
        public val description: SiteDescription,
        /** Orders attachments of equal priority. */
        public val owner: String,
        public val receiver: WeakReference<Any>?,
        /** The handler's body; null when it is taken from the current frame. */
        public val body: Any?,
        public val invoke: MethodHandle,
        public val last: Last<*>?,
        public val mount: Any,
    ) {
        /** [invoke] bound to [body]. */
        public val bound: MethodHandle? = body?.let(invoke::bindTo)
        /**
         * Injecting when the first body type descriptor names the Injection class.
         */
        val injects = description.bodyTypes.firstOrNull()?.startsWith("Ldev/marrow/weave/Injection") ?: false
        val halves = description.halves

        /** The handler taking (scope, operands as an array), for a constructor's entry. */
        val atEntry: MethodHandle by lazy { spreading(extra = 1) }

        /** The handler taking (scope, operands as an array), for a constructor's return. */
        val atReturn: MethodHandle by lazy { spreading(extra = 2) }

        val fromFrame: Boolean get() = body == null

        private fun spreading(extra: Int): MethodHandle {
            val own = bound!!
            val valued = if (own.type().returnType() == Void.TYPE) MethodHandles.filterReturnValue(own, UNIT)
                         else own
            // The array's first element, the instance, is ignored by the handler. With extra 2, a
            // trailing element is ignored as well.
            var spread = MethodHandles.dropArguments(valued.asType(valued.type().generic()), 1, Any::class.java)
            if (extra == 2) spread = MethodHandles.dropArguments(spread, spread.type().parameterCount(), Any::class.java)
            // The array must hold exactly parameterCount - 1 elements: the instance and the
            // operands, plus the flag at return.
            return spread.asSpreader(1, Array<Any>::class.java, spread.type().parameterCount() - 1)
        }

        /** Whether this attaches the same origin to the same receiver from the same mount. */
        public fun sameCall(other: SiteDescription, otherReceiver: Any?, otherMount: Any): Boolean =
            mount === otherMount && description.origin == other.origin &&
                (receiver?.get() ?: NONE) === (otherReceiver ?: NONE)

        public companion object {
            public val NONE: Any = Any()
        }
    }

    /** A capture an entry handler left to carry to its return handler. */
    public class Suffix(public val slot: Slot, public val moved: Array<Any?>)

    private companion object {
        /** Up to this many receivers are dispatched through identity guards, beyond it through a table. */
        const val GUARDS: Int = 8

        val NONE_COMPOSED: Pair<List<Slot>, Map<Slot, MethodHandle>> = listOf<Slot>() to emptyMap()

        /**
         * These are indices into the payload built by reenter.
         */
        const val PAYLOAD_REPORTED: Int = 1
        const val PAYLOAD_LOCALS: Int = 2

        // Distinguishes an unreported value from a reported null.
        val UNREPORTED = Any()

        val UNIT: MethodHandle = MethodHandles.constant(Any::class.java, Unit)

        // The chain and receiver whose body is being re-entered on this thread.
        val MARKS = ThreadLocal.withInitial { Mark() }

        // The delegations and constructor bodies being proceeded on this thread, innermost last.
        val ONCE = ThreadLocal.withInitial { ArrayDeque<Once>() }

        // Constructions left to settle when their constructor returns, innermost last.
        val BUILDINGS = ThreadLocal.withInitial { ArrayDeque<Building>() }

        const val WHOLE_AT_ENTRY: Int = 1
        const val WHOLE_AT_RETURN: Int = 2
        const val CARRIED: Int = 4

        val EMPTY = arrayOf<Any?>()

        // The payload handed to a re-entered body: region, reported value, operands.
        val PENDING = ThreadLocal<Array<Any?>?>()

        /**
         * Higher priority sorts first. Ties fall to owner, then receiver-scoped before shared,
         * then origin class and line. sortedWith keeps list order for full ties.
         */
        val ORDER: Comparator<Slot> = Comparator.comparingInt<Slot> { -it.description.priority }
            .thenComparing { it -> it.owner }
            .thenComparingInt { it -> if (it.receiver != null) 0 else 1 }
            .thenComparing { it -> it.description.originClass }
            .thenComparingInt { it -> it.description.originLine }

        val L: MethodHandles.Lookup = MethodHandles.lookup()

        val INJECTION = L.findStatic(Scopes::class.java, "injection",
            MethodType.methodType(Injection::class.java, Any::class.java))

        val SCOPE_FACTORY = MethodType.methodType(Any::class.java, Any::class.java, MethodHandle::class.java, Array<Any>::class.java)

        /**
         * Keyed by method name. scope throws when there is no Scopes method of that name.
         */
        val SCOPE_HANDLES = Scopes::class.java.declaredMethods
            .filter { it.name.startsWith("proceed") || it.name.startsWith("inner") || it.name.startsWith("node") }
            .associate { it.name to L.unreflect(it).asType(SCOPE_FACTORY) }

        val SAME = L.findStatic(SlotChain::class.java, "same", MethodType.methodType(Boolean::class.javaPrimitiveType, WeakReference::class.java, Any::class.java))

        val BY_MAP = L.findStatic(SlotChain::class.java, "byMap", MethodType.methodType(MethodHandle::class.java, Receivers::class.java, MethodHandle::class.java, Any::class.java))

        val BODY_OF = L.findStatic(SlotChain::class.java, "bodyOf", MethodType.methodType(Any::class.java, Receivers::class.java, Any::class.java))

        val HAS_BODY = L.findStatic(SlotChain::class.java, "hasBody", MethodType.methodType(Boolean::class.javaPrimitiveType, Any::class.java))

        val FRAME_BODY = L.findStatic(Frames::class.java, "body", MethodType.methodType(Any::class.java, String::class.java))

        val MARK = L.findVirtual(SlotChain::class.java, "mark", MethodType.methodType(Void.TYPE, Any::class.java))

        val RECORD = L.findVirtual(SlotChain::class.java, "record", MethodType.methodType(Void.TYPE, Array<Any>::class.java))

        val DELEGATING = L.findVirtual(SlotChain::class.java, "delegating", MethodType.methodType(Array<Any>::class.java, MethodHandle::class.java, Array<Any>::class.java))

        val CONSUME_MARK = L.findVirtual(SlotChain::class.java, "consumeMark", MethodType.methodType(Boolean::class.javaPrimitiveType, Any::class.java))

        val REENTER = L.findVirtual(SlotChain::class.java, "reenter", MethodType.methodType(Any::class.java, Int::class.javaPrimitiveType, Array<Any>::class.java, Any::class.java))

        val RECORD_BODY = L.findVirtual(SlotChain::class.java, "recordBody", MethodType.methodType(Any::class.java, Array<Any>::class.java))

        val CONSTRUCTING = L.findVirtual(SlotChain::class.java, "constructing", MethodType.methodType(Any::class.java, MethodHandle::class.java, Array<Any>::class.java))

        val PREFIX = L.findVirtual(SlotChain::class.java, "prefix", MethodType.methodType(Any::class.java, Slot::class.java, MethodHandle::class.java, MethodHandle::class.java, Array<Any>::class.java))

        val RETURNING = L.findVirtual(SlotChain::class.java, "returning", MethodType.methodType(Any::class.java, List::class.java, MethodHandle::class.java, Array<Any>::class.java))

        val KEEP = L.findStatic(SlotChain::class.java, "keep", MethodType.methodType(Any::class.java, Last::class.java, Any::class.java, Any::class.java))

        val REFUSE_PROCEED = L.findStatic(SlotChain::class.java, "refuseProceed", MethodType.methodType(Any::class.java, String::class.java))

        val RESUME_TAKE = L.findStatic(SlotChain::class.java, "resumeTake", MethodType.methodType(Array<Any>::class.java))

        val EXECUTION_SCOPE = L.findStatic(SlotChain::class.java, "executionScope", MethodType.methodType(Any::class.java, MethodHandle::class.java, Frame::class.java, Array<Any>::class.java))

        val CAPTURES_OF = L.findStatic(SlotChain::class.java, "capturesOf", MethodType.methodType(Array<Any>::class.java, Frame::class.java))

        val SELF_OF = L.findStatic(SlotChain::class.java, "selfOf", MethodType.methodType(Any::class.java, Frame::class.java))

        val PUSH = L.findStatic(SlotChain::class.java, "push", MethodType.methodType(Void.TYPE, Frame::class.java))

        val POP = L.findStatic(SlotChain::class.java, "pop", MethodType.methodType(Any::class.java, Throwable::class.java, Any::class.java, Frame::class.java))

        val MAKE = L.findStatic(SlotChain::class.java, "make", MethodType.methodType(Any::class.java, FunctionalFactory::class.java, MethodHandle::class.java, Array<Any>::class.java, Any::class.java))

        /** True while [bound]'s referent is alive and is [receiver]. */
        @JvmStatic
        public fun same(bound: WeakReference<Any>, receiver: Any?): Boolean = receiver != null && bound.refersTo(receiver)

        /** The chain composed for [receiver], or the shared one. */
        @JvmStatic
        public fun byMap(map: Receivers<MethodHandle>, shared: MethodHandle, receiver: Any?): MethodHandle = receiver?.let(map::get) ?: shared

        /** The body attached for [receiver], if any. */
        @JvmStatic
        public fun bodyOf(map: Receivers<Any>, receiver: Any?): Any? = receiver?.let(map::get)

        @JvmStatic
        public fun hasBody(body: Any?): Boolean = body != null

        /** Records [result] for [self] in [last] and passes it through. */
        @JvmStatic
        public fun keep(last: Last<*>, result: Any?, self: Any?): Any? {
            last.record(self, result); return result
        }

        @JvmStatic
        public fun refuseProceed(message: String): Any? {
            error(message)
        }

        /** Takes this thread's pending payload, if any. */
        @JvmStatic
        public fun resumeTake(): Array<Any?>? {
            // The payload is taken once, so a second resume on this thread gets null.
            val payload = PENDING.get() ?: return null
            PENDING.set(null)
            return payload
        }

        /** Makes a scope over [operands] followed by [frame], with the frame's self. */
        @JvmStatic
        public fun executionScope(maker: MethodHandle, frame: Frame, operands: Array<Any>): Any {
            // One element longer, with the frame last.
            val incoming = operands.copyOf(operands.size + 1)
            incoming[operands.size] = frame
            return maker.invokeExact(frame.self, incoming)
        }

        @JvmStatic
        public fun capturesOf(frame: Frame): Array<Any?> = frame.captures!!

        @JvmStatic
        public fun selfOf(frame: Frame): Any? = frame.self

        @JvmStatic
        public fun push(frame: Frame) { Frames.push(frame) }

        @JvmStatic
        public fun pop(thrown: Throwable?, result: Any?, frame: Frame): Any? { Frames.pop(); return result }

        @JvmStatic
        public fun make(factory: FunctionalFactory, run: MethodHandle, captures: Array<Any?>, self: Any?): Any {
            // The frame snapshots this thread's frames at creation time.
            val frame = Frame(captures = captures, self = self, captured = Frames.snapshot())
            return factory.replacement(MethodHandles.insertArguments(run, 0, frame))
        }

        /** The zero value of a primitive [type], or null. */
        public fun defaultOf(type: Class<*>): Any? = when (type) {
            Boolean::class.javaPrimitiveType -> false
            Byte::class.javaPrimitiveType -> 0.toByte()
            Short::class.javaPrimitiveType -> 0.toShort()
            Char::class.javaPrimitiveType -> '\u0000'
            Int::class.javaPrimitiveType -> 0
            Long::class.javaPrimitiveType -> 0L
            Float::class.javaPrimitiveType -> 0f
            Double::class.javaPrimitiveType -> 0.0
            else -> null
        }
    }
}
