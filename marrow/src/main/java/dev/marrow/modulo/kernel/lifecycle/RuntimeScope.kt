/*
 * A hierarchical scope moves from OPENING or ACTIVE through a derived READY phase to CLOSING or
 * FAILED and then CLOSED, and it owns child scopes, registrations, and ready and closing
 * callbacks. One ReentrantLock guards all mutable state, but callbacks, child closes and reporter
 * calls run outside it on snapshots taken under it. Ready dispatch records its thread, and
 * closeWith either waits for dispatch to end or, on that same thread, parks its context in
 * deferredClose so the scope closes once dispatch finishes. Closing runs closing callbacks, then
 * children newest-first, then owned registrations, then marks CLOSED, detaches from the parent and
 * throws any collected failures.
 */
package dev.marrow.modulo.kernel.lifecycle

import dev.marrow.modulo.common.ClosingContext
import dev.marrow.modulo.common.CompositeRegistration
import dev.marrow.modulo.common.DeactivationReason
import dev.marrow.modulo.common.ModuloFailure
import dev.marrow.modulo.common.ModuloFailureCode
import dev.marrow.modulo.common.ModuloRetryability
import dev.marrow.modulo.common.Registration
import dev.marrow.modulo.common.RegistrationOwner
import dev.marrow.modulo.common.Scope
import dev.marrow.modulo.common.ScopeClosedException
import dev.marrow.modulo.common.ScopeId
import dev.marrow.modulo.common.ScopeKind
import dev.marrow.modulo.common.ScopeLifecycle
import dev.marrow.modulo.common.ScopePhase
import dev.marrow.modulo.common.ScopeState
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * The constructor is private, so instances come only from process(), which makes a root, and
 * child(), which checks the kind relationship with validChild.
 */
public class RuntimeScope private constructor(
    override val kind: ScopeKind,
    override val id: ScopeId,
    override val parent: RuntimeScope?,
    private val reporter: ScopeCloseFailureReporter
) : Scope, Registration {
    private val lock = ReentrantLock()
    private val closedCondition = lock.newCondition()
    /**
     * Signalled when a ready dispatch ends; closeWith and onReady wait on it unless they run on
     * the dispatching thread itself.
     */
    private val readyDispatchDone = lock.newCondition()
    private val children = linkedSetOf<RuntimeScope>()
    private val readyCallbacks = ArrayList<LifecycleEntry<() -> Unit>>()
    private val closingCallbacks = ArrayList<LifecycleEntry<(ClosingContext) -> Unit>>()
    /**
     * Lets a closeWith reached again from a closing callback on the same thread return at once
     * instead of waiting for CLOSED, which would never come.
     */
    private var closingThread: Thread? = null
    private var readyDispatching = false
    private var readyDispatchThread: Thread? = null
    /**
     * Holds only the first close requested from inside ready dispatch; later requests in the same
     * dispatch are dropped.
     */
    private var deferredClose: ClosingContext? = null

    /**
     * Written only under the lock, but volatile so ensureUsable, state and phase can read it
     * without locking.
     */
    @Volatile
    private var currentState: ScopeState = ScopeState.OPENING

    @Volatile
    private var readyCommitted = false
    /**
     * Failures that the composite reports while closing an owned registration are forwarded to the
     * reporter under this scope's id.
     */
    private val owned =
        KernelCompositeRegistration("scope:$id") { identity, closeFailure ->
            reporter.report(id, identity, closeFailure)
        }

    override val state: ScopeState get() = currentState
    override val registrations: RegistrationOwner get() = scopedOwner
    override val lifecycle: ScopeLifecycle get() = lifecycleView

    /**
     * Only OPENING may move to ACTIVE; a second call or a call after closing throws.
     */
    fun activate() {
        lock.withLock {
            if (currentState != ScopeState.OPENING) {
                throw IllegalStateException("Scope $id cannot activate from $currentState")
            }
            currentState = ScopeState.ACTIVE
        }
    }

    /**
     * READY is not a ScopeState; it is the readyCommitted flag, settable once from OPENING or
     * ACTIVE. Queued callbacks are taken and cleared under the lock, then run outside it so they
     * can call back into this scope.
     */
    fun markReady() {
        val snapshot = lock.withLock {
            val observed = currentState
            if (observed != ScopeState.OPENING && observed != ScopeState.ACTIVE) {
                throw ScopeClosedException(id, observed)
            }
            if (readyCommitted) throw IllegalStateException("Scope $id is already READY")
            readyCommitted = true
            readyDispatching = true
            readyDispatchThread = Thread.currentThread()
            readyCallbacks.toList().also { readyCallbacks.clear() }
        }
        dispatchReadyCallbacks(snapshot)
    }

    /**
     * Entries whose registration was closed after the snapshot are skipped. The finally block
     * clears the dispatch flag, wakes waiters and runs any deferred close, even when a
     * VirtualMachineError ends the loop early.
     */
    private fun dispatchReadyCallbacks(entries: List<LifecycleEntry<() -> Unit>>) {
        try {
            entries.forEach { entry ->
                if (!entry.closed) {
                    runLifecycleCallback("lifecycle:ready") { entry.callback() }
                }
            }
        } finally {
            val context = lock.withLock {
                readyDispatching = false
                readyDispatchThread = null
                deferredClose.also {
                    deferredClose = null
                    readyDispatchDone.signalAll()
                }
            }
            // Runs after the flag is cleared, so this close is performed rather than deferred
            // again.
            context?.let { closeWith(it) }
        }
    }

    public fun child(kind: ScopeKind, id: ScopeId): RuntimeScope {
        // For example, PROCESS to PROFILE fails this check before the lock is taken.
        require(validChild(this.kind, kind)) { "Invalid scope relationship: ${this.kind} -> $kind" }
        lock.withLock {
            ensureAcceptingRegistrationsLocked()
            // Only live children are checked, because closed children remove themselves, so an id
            // can be reused after its scope closes.
            require(children.none { it.id == id }) { "Duplicate child scope ID beneath ${this.id}: $id" }
            return RuntimeScope(kind, id, this, reporter).also(children::add)
        }
    }

    /**
     * Only the first failure while OPENING or ACTIVE takes effect. The state becomes FAILED before
     * closeWith runs, and closeWith then moves it to CLOSING and CLOSED.
     */
    public fun fail(cause: Throwable) {
        var shouldFail = false
        lock.withLock {
            when (currentState) {
                ScopeState.OPENING, ScopeState.ACTIVE -> {
                    currentState = ScopeState.FAILED
                    shouldFail = true
                }
                ScopeState.FAILED, ScopeState.CLOSING, ScopeState.CLOSED -> Unit
            }
        }
        if (!shouldFail) return
        closeWith(
            ClosingContext(
                DeactivationReason.FAILURE,
                ModuloFailure(
                    ModuloFailureCode.INTERNAL,
                    ModuloRetryability.NEVER,
                    buildString {
                        // The message is the class name plus ": message" when present, cut to at
                        // most 2048 characters.
                        append(cause::class.java.name)
                        cause.message?.let { append(": ").append(it) }
                    }.take(2048)
                )
            )
        )
    }

    /**
     * A lock-free check that may act on a state that changes right after it is read.
     */
    fun ensureUsable() {
        val observed = currentState
        if (observed != ScopeState.OPENING && observed != ScopeState.ACTIVE) {
            throw ScopeClosedException(id, observed)
        }
    }

    private fun ensureAcceptingRegistrationsLocked() {
        if (currentState != ScopeState.OPENING && currentState != ScopeState.ACTIVE) {
            throw ScopeClosedException(id, currentState)
        }
    }

    /**
     * A plain close reports RUNTIME_SHUTDOWN as the reason.
     */
    override fun close() {
        closeWith(DEFAULT_CLOSING_CONTEXT)
    }

    public fun closeWith(context: ClosingContext) {
        val failures = CloseFailureAccumulator()
        var snapshot: List<RuntimeScope> = emptyList()
        var closingSnapshot: List<LifecycleEntry<(ClosingContext) -> Unit>> = emptyList()
        lock.withLock {
            // A close must not overlap ready callbacks; other threads wait for dispatch to end,
            // while the dispatching thread records its request and returns.
            while (readyDispatching) {
                if (readyDispatchThread === Thread.currentThread()) {
                    if (deferredClose == null) deferredClose = context
                    return
                }
                readyDispatchDone.awaitUninterruptibly()
            }
            if (currentState == ScopeState.CLOSED) return
            // A second closer on another thread blocks until the first one finishes, so every
            // caller returns only after CLOSED.
            if (currentState == ScopeState.CLOSING) {
                if (closingThread === Thread.currentThread()) return
                while (currentState != ScopeState.CLOSED) closedCondition.awaitUninterruptibly()
                return
            }
            // The linked set keeps creation order, so reversing closes the newest child first:
            // with A created before B, B closes before A.
            snapshot = children.toList().asReversed()
            closingSnapshot = closingCallbacks.toList()
            currentState = ScopeState.CLOSING
            closingThread = Thread.currentThread()
            // Once the state is CLOSING, the entries are cleared so later adds are refused and
            // nothing from this scope runs twice.
            children.clear()
            closingCallbacks.clear()
            readyCallbacks.clear()
        }
        try {
            closingSnapshot.forEach { entry ->
                if (!entry.closed) {
                    try {
                        entry.callback(context)
                    } catch (closeFailure: VirtualMachineError) {
                        failures.record(closeFailure)
                        try {
                            reporter.report(id, "lifecycle:closing", closeFailure)
                        } catch (reportFailure: Throwable) {
                            failures.record(reportFailure)
                        }
                    } catch (closeFailure: Throwable) {
                        // Ordinary callback failures are only reported, not rethrown.
                        try {
                            reporter.report(id, "lifecycle:closing", closeFailure)
                        } catch (reportFailure: VirtualMachineError) {
                            failures.record(reportFailure)
                        } catch (ignored: Throwable) {
                        }
                    }
                }
            }
            // A child's own ScopeCloseException lands here, so failures deep in the tree reach the
            // caller wrapped per level.
            snapshot.forEach { child ->
                try {
                    child.closeWith(context)
                } catch (closeFailure: Throwable) {
                    failures.record(closeFailure)
                    try {
                        reporter.report(id, "child:${child.id}", closeFailure)
                    } catch (reportFailure: Throwable) {
                        failures.record(reportFailure)
                    }
                }
            }
            try {
                owned.close()
            } catch (closeFailure: Throwable) {
                failures.record(closeFailure)
            }
        } finally {
            lock.withLock {
                currentState = ScopeState.CLOSED
                closingThread = null
                closedCondition.signalAll()
            }
            try {
                // This takes the parent's lock after this scope's lock is released. When the
                // parent is closing this child, it has already cleared its set, so the removal
                // does nothing.
                parent?.removeClosedChild(this)
            } catch (closeFailure: Throwable) {
                failures.record(closeFailure)
            }
        }
        failures.throwIfAny { closeFailures -> ScopeCloseException(id, closeFailures) }
    }

    /**
     * Called by closing children to drop themselves from this scope's set.
     */
    private fun removeClosedChild(child: RuntimeScope) {
        lock.withLock { children.remove(child) }
    }

    /**
     * Fatal errors propagate and end the current dispatch. Other failures go to the reporter, and
     * the reporter's own failures are discarded.
     */
    private inline fun runLifecycleCallback(identity: String, body: () -> Unit) {
        try {
            body()
        } catch (failure: VirtualMachineError) {
            throw failure
        } catch (failure: Throwable) {
            // A failing reporter must not disrupt callback dispatch.
            try {
                reporter.report(id, identity, failure)
            } catch (ignored: Throwable) {
            }
        }
    }

    private val lifecycleView = object : ScopeLifecycle {
        // FAILED reads as CLOSING, and READY shows only while the state is OPENING or ACTIVE after
        // markReady.
        override val phase: ScopePhase
            get() {
                val observed = currentState
                return when {
                    observed == ScopeState.CLOSED -> ScopePhase.CLOSED
                    observed == ScopeState.CLOSING || observed == ScopeState.FAILED -> ScopePhase.CLOSING
                    readyCommitted -> ScopePhase.READY
                    else -> ScopePhase.PREPARING
                }
            }

        // Before markReady the callback is queued and can be cancelled. Afterwards it runs at once
        // on the caller's thread, inline when nested inside a dispatch. In both later cases the
        // returned registration does nothing.
        override fun onReady(callback: () -> Unit): Registration {
            val directEntries = lock.withLock {
                while (readyDispatching) {
                    if (readyDispatchThread === Thread.currentThread()) {
                        ensureLifecycleOpenLocked()
                        // A null result tells the code after the lock to run the callback inline,
                        // because a dispatch is already in progress on this thread.
                        return@withLock null
                    }
                    readyDispatchDone.awaitUninterruptibly()
                }
                ensureLifecycleOpenLocked()
                when {
                    readyCommitted -> {
                        // Claiming the dispatch flag makes a concurrent close wait until this late
                        // callback has run.
                        readyDispatching = true
                        readyDispatchThread = Thread.currentThread()
                        listOf(LifecycleEntry(callback))
                    }
                    else -> return addEntryLocked(readyCallbacks, callback)
                }
            }
            if (directEntries == null) {
                runLifecycleCallback("lifecycle:ready", callback)
            } else {
                dispatchReadyCallbacks(directEntries)
            }
            return Registration {}
        }

        // Closing callbacks run in registration order at close and can be cancelled until then.
        override fun onClosing(callback: (ClosingContext) -> Unit): Registration =
            lock.withLock {
                ensureLifecycleOpenLocked()
                addEntryLocked(closingCallbacks, callback)
            }
    }

    /**
     * Closing the returned registration sets closed before taking the lock, so an entry already in
     * a dispatch snapshot is skipped.
     */
    private fun <C : Any> addEntryLocked(
        entries: ArrayList<LifecycleEntry<C>>,
        callback: C
    ): Registration {
        val entry = LifecycleEntry(callback)
        entries.add(entry)
        return Registration {
            entry.closed = true
            lock.withLock { entries.remove(entry) }
        }
    }

    private fun ensureLifecycleOpenLocked() {
        val observed = currentState
        if (observed != ScopeState.OPENING && observed != ScopeState.ACTIVE) {
            throw ScopeClosedException(id, observed)
        }
    }

    private class LifecycleEntry<C : Any>(val callback: C) {
        @Volatile var closed = false
    }

    /**
     * The state is checked before and after attaching. A registration that is refused, or that was
     * attached while the scope started closing, is closed here before ScopeClosedException is
     * thrown, with any close failure suppressed onto it.
     */
    private val scopedOwner = object : RegistrationOwner {
        override fun own(registration: Registration): Registration {
            val rejected = lock.withLock {
                if (currentState != ScopeState.OPENING && currentState != ScopeState.ACTIVE) {
                    ScopeClosedException(id, currentState)
                } else null
            }
            rejected?.let { failure ->
                runCatching { registration.close() }.exceptionOrNull()?.let(failure::addSuppressed)
                throw failure
            }
            val attached = try {
                owned.own(registration)
            } catch (failure: Throwable) {
                // A failure from the composite that happens because the scope is closing is
                // reported as ScopeClosedException, with the original failure suppressed onto it.
                val observed = currentState
                if (observed != ScopeState.OPENING && observed != ScopeState.ACTIVE) {
                    throw ScopeClosedException(id, observed).also { it.addSuppressed(failure) }
                }
                throw failure
            }
            val rollback = lock.withLock {
                if (currentState != ScopeState.OPENING && currentState != ScopeState.ACTIVE) {
                    ScopeClosedException(id, currentState)
                } else null
            }
            rollback?.let { failure ->
                runCatching { attached.close() }.exceptionOrNull()?.let(failure::addSuppressed)
                throw failure
            }
            return attached
        }

        // The state check and composite creation happen under one lock hold, so a close cannot
        // start between them.
        override fun composite(): CompositeRegistration =
            lock.withLock {
                ensureAcceptingRegistrationsLocked()
                owned.composite()
            }
    }

    public companion object {
        private val DEFAULT_CLOSING_CONTEXT = ClosingContext(DeactivationReason.RUNTIME_SHUTDOWN)

        /**
         * Creates a root scope with no parent; the default reporter discards every failure.
         */
        @JvmStatic
        @JvmOverloads
        public fun process(
            id: ScopeId,
            reporter: ScopeCloseFailureReporter = ScopeCloseFailureReporter { _, _, _ -> }
        ): RuntimeScope = RuntimeScope(ScopeKind.PROCESS, id, null, reporter)

        /**
         * EXTENSION is a leaf, and PROCESS is the only kind that may hold both CONNECTION and
         * EXTENSION children.
         */
        private fun validChild(parent: ScopeKind, child: ScopeKind): Boolean =
            when (parent) {
                ScopeKind.PROCESS -> child == ScopeKind.CONNECTION || child == ScopeKind.EXTENSION
                ScopeKind.CONNECTION -> child == ScopeKind.PROFILE
                ScopeKind.PROFILE -> child == ScopeKind.EXTENSION
                ScopeKind.EXTENSION -> false
            }
    }
}
