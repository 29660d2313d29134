/*
 * Keeps a tree of lifecycle scopes, each moving OPENING → ACTIVE, optionally FAILED, then CLOSING
 * → CLOSED, with all mutable fields of a scope guarded by one ReentrantLock. Registrations pass
 * through scopedOwner, which checks the state before and after attaching them to the owned
 * composite. Only one thread at a time owns READY dispatch, through readyDispatching. A close
 * requested by that thread is deferred and replayed when dispatch ends, while other threads wait
 * on readyDispatchDone. Closing snapshots the callbacks and children under the lock and runs them
 * outside it, then marks the scope CLOSED, wakes waiters and detaches from the parent, collecting
 * failures into one ScopeCloseException.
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

import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock

import kotlin.concurrent.withLock
import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic

/**
 * Kernel-owned runtime scope within a tree of [ScopeKind]s.
 *
 * The [kind] governs legal child relationships and child IDs are unique among
 * live siblings. The scope owns registrations and lifecycle callbacks, which
 * stop being accepted once the scope leaves [ScopeState.OPENING] or
 * [ScopeState.ACTIVE].
 *
 * READY callbacks run on the thread that calls [markReady]. A READY
 * registration made after that boundary runs immediately; threads other than
 * the dispatching one wait for an ongoing dispatch first. CLOSING callbacks run
 * once on the closing thread. Callback failures are reported, not thrown.
 * A scope holds at most 65,536 live children and 65,536 lifecycle callbacks of
 * each kind.
 */
public class RuntimeScope private constructor(
  public override val kind: ScopeKind,
  public override val id: ScopeId,
  public override val parent: RuntimeScope?,
  private val reporter: ScopeCloseFailureReporter,
  private val beforeRegistrationAttach: () -> Unit = {},
) : Scope, Registration {
  // The closed flag is volatile because dispatch loops read it outside the lock, so an entry
  // closed after a snapshot was taken is still skipped.
  private class LifecycleEntry<C : Any>(public val callback: C) {
    @Volatile
    public var closed: Boolean = false
  }

  public companion object {
    private const val MAXIMUM_CHILD_SCOPES: Int = 65_536

    private const val MAXIMUM_LIFECYCLE_CALLBACKS: Int = 65_536
    private val DEFAULT_CLOSING_CONTEXT: ClosingContext =
      ClosingContext(DeactivationReason.RUNTIME_SHUTDOWN)

    /**
     * Encodes the allowed tree shape; for example PROCESS may hold CONNECTION or EXTENSION, and
     * EXTENSION is a leaf that admits no children.
     */
    private fun validChild(parent: ScopeKind, child: ScopeKind): Boolean =
      when (parent) {
        ScopeKind.PROCESS -> child == ScopeKind.CONNECTION || child == ScopeKind.EXTENSION
        ScopeKind.CONNECTION ->
          child == ScopeKind.NETWORK_PROFILE || child == ScopeKind.BACKEND_PROFILE
        ScopeKind.NETWORK_PROFILE -> child == ScopeKind.EXTENSION
        ScopeKind.BACKEND_PROFILE -> child == ScopeKind.EXTENSION
        ScopeKind.EXTENSION -> false
      }

    /** Create a root scope. */
    @JvmStatic
    @JvmOverloads
    public fun process(
      id: ScopeId,
      reporter: ScopeCloseFailureReporter = ScopeCloseFailureReporter { _, _, _ -> },
    ): RuntimeScope = RuntimeScope(ScopeKind.PROCESS, id, null, reporter)

    /**
     * Injects a hook that runs after the first state check but before attaching, so a test can
     * close the scope inside that window.
     */
    internal fun processForRegistrationAdmissionTest(
      id: ScopeId,
      beforeRegistrationAttach: () -> Unit,
    ): RuntimeScope =
      RuntimeScope(
        ScopeKind.PROCESS,
        id,
        null,
        ScopeCloseFailureReporter { _, _, _ -> },
        beforeRegistrationAttach,
      )
  }

  // Guards children, both callback lists, closingThread, failure and the ready-dispatch fields;
  // currentState and readyCommitted are also volatile so lock-free readers see their latest
  // values.
  private val lock = ReentrantLock()
  private val closedCondition: Condition = lock.newCondition()
  private val readyDispatchDone: Condition = lock.newCondition()
  private val children = ArrayList<RuntimeScope>()
  private val readyCallbacks = ArrayList<LifecycleEntry<() -> Unit>>()
  private val closingCallbacks = ArrayList<LifecycleEntry<(ClosingContext) -> Unit>>()
  // Lets a close called again from the closing thread return at once instead of waiting forever on
  // closedCondition.
  private var closingThread: Thread? = null
  private var failure: ScopeFailure? = null
  private var readyDispatching = false
  private var readyDispatchThread: Thread? = null
  // Only the first close requested by the dispatching thread is kept; later contexts from the same
  // dispatch are dropped.
  private var deferredClose: ClosingContext? = null
  @Volatile private var currentState: ScopeState = ScopeState.OPENING
  @Volatile private var readyCommitted = false
  // Failures closing owned registrations are forwarded to the reporter, tagged with this scope's
  // id.
  private val owned: KernelCompositeRegistration =
    KernelCompositeRegistration("scope:$id") { identity, closeFailure ->
      reporter.report(id, identity, closeFailure)
    }
  private val scopedOwner: RegistrationOwner =
    object : RegistrationOwner {
      // The state is checked again after attaching because a close can start between the first
      // check and owned.own; in that case the newly attached registration is closed here and the
      // caller gets ScopeClosedException. A rejected registration is always closed before the
      // throw, so the caller's registration is never left open.
      override fun own(registration: Registration): Registration {
        val rejection = lock.withLock {
          if (currentState != ScopeState.OPENING && currentState != ScopeState.ACTIVE) {
            ScopeClosedException(id, currentState)
          } else {
            null
          }
        }
        if (rejection != null) {
          // A failure to close the rejected registration is attached to the rejection.
          @Suppress("CAUGHT_EXCEPTION_IMMEDIATELY_THROWN")
          runCatching { registration.close() }.exceptionOrNull()?.let(rejection::addSuppressed)
          throw rejection
        }
        try {
          beforeRegistrationAttach()
        } catch (attachFailure: Throwable) {
          runCatching { registration.close() }.exceptionOrNull()?.let(attachFailure::addSuppressed)
          throw attachFailure
        }
        val attached = try {
          owned.own(registration)
        } catch (registrationFailure: Throwable) {
          // If attaching fails because the scope moved on in the meantime, the caller sees
          // ScopeClosedException with the real failure suppressed.
          val observed = currentState
          if (observed != ScopeState.OPENING && observed != ScopeState.ACTIVE) {
            val closed = ScopeClosedException(id, observed)
            closed.addSuppressed(registrationFailure)
            throw closed
          }
          throw registrationFailure
        }

        val rollback = lock.withLock {
          if (currentState != ScopeState.OPENING && currentState != ScopeState.ACTIVE) {
            ScopeClosedException(id, currentState)
          } else {
            null
          }
        }
        if (rollback != null) {
          @Suppress("CAUGHT_EXCEPTION_IMMEDIATELY_THROWN")
          runCatching { attached.close() }.exceptionOrNull()?.let(rollback::addSuppressed)
          throw rollback
        }

        return attached
      }

      // Creating the composite under the lock means a closing scope can never hand out a fresh
      // composite.
      override fun composite(): CompositeRegistration =
        lock.withLock {
          ensureAcceptingRegistrationsLocked()
          owned.composite()
        }
    }

  override val state: ScopeState
    get() = currentState
  override val registrations: RegistrationOwner
    get() = scopedOwner
  override val lifecycle: ScopeLifecycle =
    object : ScopeLifecycle {
      // FAILED reports CLOSING because fail() always goes on into closeWith.
      override val phase: ScopePhase
        get() =
          when (val observed = currentState) {
            ScopeState.CLOSED -> ScopePhase.CLOSED
            ScopeState.CLOSING, ScopeState.FAILED -> ScopePhase.CLOSING
            ScopeState.OPENING, ScopeState.ACTIVE ->
              if (readyCommitted) ScopePhase.READY else ScopePhase.PREPARING
          }

      // Before READY the callback is queued. After READY the caller dispatches a one-entry list
      // itself, waiting if another thread is dispatching. If the caller is the dispatching thread
      // (a READY callback registering another), the callback runs nested at once. The returned
      // Registration does nothing because the callback has already run.
      override fun onReady(callback: () -> Unit): Registration {
        val direct = lock.withLock {
          while (true) {
            if (!readyDispatching) {
              ensureLifecycleOpenLocked()
              if (!readyCommitted) return addEntryLocked(readyCallbacks, callback)
              readyDispatching = true
              readyDispatchThread = Thread.currentThread()
              break
            }
            if (readyDispatchThread == Thread.currentThread()) {
              ensureLifecycleOpenLocked()
              return@withLock null
            }
            // The wait releases the lock, and the loop re-checks the state afterwards because it
            // may have changed meanwhile.
            readyDispatchDone.awaitUninterruptibly()
          }
          listOf(LifecycleEntry(callback))
        }
        if (direct == null) {
          runLifecycleCallback("lifecycle:ready", callback)
        } else {
          dispatchReadyCallbacks(direct)
        }
        return Registration {}
      }

      override fun onClosing(callback: (ClosingContext) -> Unit): Registration =
        lock.withLock {
          ensureLifecycleOpenLocked()
          addEntryLocked(closingCallbacks, callback)
        }
    }
  public val failureCause: ScopeFailure?
    get() = lock.withLock { failure }

  /** Move to active only when opening. */
  public fun activate(): Unit = lock.withLock {
    check(currentState == ScopeState.OPENING) {
      "Scope $id cannot activate from $currentState"
    }
    currentState = ScopeState.ACTIVE
  }

  /**
   * Publish exactly one READY boundary from [ScopeState.OPENING] or
   * [ScopeState.ACTIVE] and dispatch the same-thread callback snapshot.
   */
  public fun markReady() {
    val snapshot = lock.withLock {
      val observed = currentState
      if (observed != ScopeState.OPENING && observed != ScopeState.ACTIVE) {
        throw ScopeClosedException(id, observed)
      }
      // A second markReady throws IllegalStateException. readyCommitted is set before dispatch so
      // onReady calls made during dispatch take the direct path.
      check(!readyCommitted) { "Scope $id is already READY" }
      readyCommitted = true
      readyDispatching = true
      readyDispatchThread = Thread.currentThread()
      // Snapshot and clear, so callbacks run outside the lock and may register more without
      // mutating the list being iterated.
      readyCallbacks.toList().also { readyCallbacks.clear() }
    }

    dispatchReadyCallbacks(snapshot)
  }

  // The finally block releases dispatch ownership even when a VirtualMachineError escapes a
  // callback, and runs the deferred close only after the lock is dropped.
  private fun dispatchReadyCallbacks(entries: List<LifecycleEntry<() -> Unit>>) {
    try {
      entries.forEach { entry ->
        if (!entry.closed) runLifecycleCallback("lifecycle:ready", entry.callback)
      }
    } finally {
      // Release dispatch ownership and run any close requested during dispatch.
      val deferredCloseAfterDispatch = lock.withLock {
        readyDispatching = false
        readyDispatchThread = null
        // Returns the pending context and clears it in one step, so it is replayed exactly once.
        deferredClose.also { deferredClose = null }
          .also { readyDispatchDone.signalAll() }
      }
      deferredCloseAfterDispatch?.let(::closeWith)
    }
  }

  private fun <C : Any> addEntryLocked(
    entries: ArrayList<LifecycleEntry<C>>,
    callback: C,
  ): Registration {
    // With 65,536 entries already present the next add throws, so at most 65,536 callbacks of each
    // kind are held.
    if (entries.size >= MAXIMUM_LIFECYCLE_CALLBACKS) {
      throw IllegalStateException("Scope $id exceeds $MAXIMUM_LIFECYCLE_CALLBACKS lifecycle callbacks")
    }
    val entry = LifecycleEntry(callback)
    entries.add(entry)
    // Closing sets the flag first, so any snapshot already taken skips the entry; removing an
    // entry already gone has no effect.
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

  // Only the callback's failure is reported; a failure of the reporter itself is swallowed.
  private fun runLifecycleCallback(identity: String, body: () -> Unit) {
    try {
      body()
    } catch (fatal: VirtualMachineError) {
      // VM errors propagate instead of being reported.
      throw fatal
    } catch (callbackFailure: Throwable) {
      runCatching { reporter.report(id, identity, callbackFailure) }
    }
  }

  /** Create a permitted child. */
  public fun child(kind: ScopeKind, id: ScopeId): RuntimeScope {
    // Checked before taking the lock and thrown as IllegalArgumentException.
    require(validChild(this.kind, kind)) { "Invalid scope relationship: ${this.kind} -> $kind" }
    return lock.withLock {
      ensureAcceptingRegistrationsLocked()
      // Uniqueness holds only among live children; a closed child removes itself, so its id can be
      // reused.
      require(children.none { it.id == id }) {
        "Duplicate child scope ID beneath ${this.id}: $id"
      }
      if (children.size >= MAXIMUM_CHILD_SCOPES) {
        throw IllegalStateException(
          "Scope ${this.id} exceeds $MAXIMUM_CHILD_SCOPES live child scopes",
        )
      }
      // The child shares this scope's reporter and starts in OPENING.
      RuntimeScope(kind, id, this, reporter).also { children.add(it) }
    }
  }

  /** Record bounded failure cause. */
  public fun fail(cause: Throwable) {
    lock.withLock {
      when (currentState) {
        ScopeState.OPENING, ScopeState.ACTIVE -> {
          // Only the first cause is recorded, with its message cut to 2,048 characters.
          failure = ScopeFailure(cause::class.java.name, cause.message?.take(2048))
          currentState = ScopeState.FAILED
        }
        // This return leaves fail() itself because withLock is inline, so repeated or late
        // failures do nothing.
        ScopeState.FAILED, ScopeState.CLOSING, ScopeState.CLOSED -> return
      }
    }
    // Runs outside the lock. The diagnostic is, for example, "java.io.IOException: disk full",
    // also capped at 2,048 characters.
    closeWith(
      ClosingContext(
        DeactivationReason.FAILURE,
        ModuloFailure(
          code = ModuloFailureCode.INTERNAL,
          retryability = ModuloRetryability.NEVER,
          diagnostic = buildString {
            append(cause::class.java.name)
            cause.message?.let { append(": ").append(it) }
          }.take(2048),
        ),
      ),
    )
  }

  // Lock-free check that relies on the volatile state.
  public fun ensureUsable() {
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

  /** Close offspring and resources. */
  public override fun close(): Unit = closeWith(DEFAULT_CLOSING_CONTEXT)

  /**
   * Close with [context]: run closing callbacks, close children in reverse
   * order and owned registrations, then detach from the parent before
   * reporting collected failures.
   */
  public fun closeWith(context: ClosingContext) {
    var closingSnapshot: List<LifecycleEntry<(ClosingContext) -> Unit>>? = null
    val childSnapshot = lock.withLock {
      // The dispatching thread cannot wait on its own dispatch, so it records the context and
      // returns; other threads block until dispatch ends.
      while (readyDispatching) {
        if (readyDispatchThread == Thread.currentThread()) {
          if (deferredClose == null) deferredClose = context
          return
        }
        readyDispatchDone.awaitUninterruptibly()
      }
      if (currentState == ScopeState.CLOSED) return
      // A concurrent close from another thread waits until CLOSED, while re-entry from the closing
      // thread (for example a closing callback calling close) returns immediately.
      if (currentState == ScopeState.CLOSING) {
        if (closingThread == Thread.currentThread()) return
        while (currentState != ScopeState.CLOSED) {
          closedCondition.awaitUninterruptibly()
        }
        return
      }
      // Children close newest first; with children [a, b, c] the order is c, b, a. Pending READY
      // callbacks are discarded and never run.
      children.asReversed().toList().also {
        closingSnapshot = closingCallbacks.toList()
        currentState = ScopeState.CLOSING
        closingThread = Thread.currentThread()
        children.clear()
        closingCallbacks.clear()
        readyCallbacks.clear()
      }
    }

    val failures = CloseFailureAccumulator()
    try {
      closingSnapshot.orEmpty().forEach { entry ->
        if (!entry.closed) runLifecycleCallback("lifecycle:closing") {
          entry.callback(context)
        }
      }
      // A child failure is both recorded for the final exception and reported under "child:<id>".
      childSnapshot.forEach { child ->
        try {
          child.closeWith(context)
        } catch (childFailure: Throwable) {
          failures.record(childFailure)
          try {
            reporter.report(id, "child:${child.id}", childFailure)
          } catch (reportFailure: Throwable) {
            failures.record(reportFailure)
          }
        }
      }
      try {
        owned.close()
      } catch (resourceFailure: Throwable) {
        failures.record(resourceFailure)
      }
    } finally {
      // Runs even if a VirtualMachineError escapes a callback, so waiters on closedCondition are
      // always woken.
      lock.withLock {
        currentState = ScopeState.CLOSED
        closingThread = null
        closedCondition.signalAll()
      }
      // The process root has no parent to repair.
      try {
        // If the parent is itself closing, its list was already cleared and this remove finds
        // nothing.
        parent?.removeClosedChild(this)
      } catch (repairFailure: Throwable) {
        failures.record(repairFailure)
      }
    }
    // Collected failures surface together as one ScopeCloseException, and only after the scope is
    // CLOSED and detached.
    failures.throwIfAny { closeFailures -> ScopeCloseException(id, closeFailures) }
  }

  private fun removeClosedChild(child: RuntimeScope) {
    lock.withLock { children.remove(child) }
  }
}
