/*
 * Tracks owned registrations in insertion order and closes them newest-first when the owner
 * closes. own wraps each child in an OwnedRegistration, and closing that wrapper directly removes
 * it from the set through detached. Closing the owner instead snapshots and clears the set under
 * the monitor, then closes the children outside the lock with closeDetached. Failures from
 * children, from the failure sink and from the close observer are collected and thrown together
 * once every step has run. composite links a nested registration so that closing the nested one
 * only unlinks it from its parent.
 */
package dev.marrow.modulo.kernel.lifecycle

import dev.marrow.modulo.common.CompositeRegistration
import dev.marrow.modulo.common.Registration
import java.util.concurrent.atomic.AtomicReference

/**
 * Composite registration for kernel-owned lifecycle components.
 *
 * Component registration never runs while holding the owner lock, callback-
 * triggered closure is re-entrant, and close starts at most once.
 */
internal class KernelCompositeRegistration(
    private val identity: String,
    private val failureSink: (String, Throwable) -> Unit,
) : CompositeRegistration {
    private val monitor = Any()
    private val children = linkedSetOf<OwnedRegistration>()
    /**
     * Written only inside the monitor; volatile lets isClosed read it without taking the lock.
     */
    @Volatile private var closed = false
    /**
     * Holds at most one observer, run after all children close; composite uses it to unlink a
     * nested composite from its parent.
     */
    private var afterClose: (() -> Unit)? = null

    override val size: Int
        get() = synchronized(monitor) { children.count { it.isAttached } }

    override val isClosed: Boolean
        get() = closed

    override fun own(registration: Registration): Registration {
        require(registration !== this) { "A composite cannot own itself" }
        val owned = OwnedRegistration(registration, ::detached)
        // The decision is made under the monitor, but a rejected registration is closed outside
        // it, so its close cannot block on this owner's lock.
        val rejection = synchronized(monitor) {
            if (closed) "Registration owner $identity is closed"
            else {
                children += owned
                null
            }
        }
        if (rejection != null) {
            var closeFailure: Throwable? = null
            try {
                // A registration offered to a closed owner is closed at once, and any failure from
                // that close is attached as suppressed to the rejection.
                registration.close()
            } catch (failure: Throwable) {
                closeFailure = failure
            }
            throw IllegalStateException(rejection).also { rejected ->
                closeFailure?.let(rejected::addSuppressed)
            }
        }
        return owned
    }

    override fun composite(): CompositeRegistration {
        val child = KernelCompositeRegistration("$identity/composite", failureSink)
        val owned = own(child) as OwnedRegistration
        // When the child closes, this unlinks it from the parent's set without closing it a second
        // time; afterClose runs it at once if the child is already closed.
        child.afterClose { owned.detachWithoutClosing() }
        return child
    }

    private fun afterClose(callback: () -> Unit) {
        synchronized(monitor) {
            check(afterClose == null) { "Close observer is already installed" }
            if (closed) callback() else afterClose = callback
        }
    }

    internal fun detached(owned: OwnedRegistration) {
        synchronized(monitor) { children.remove(owned) }
    }

    override fun close() {
        val snapshot: List<OwnedRegistration>
        val callback: (() -> Unit)?
        synchronized(monitor) {
            if (closed) return
            closed = true
            // Reversed so the newest child closes first: children added as A, B, C close as C, B,
            // A.
            snapshot = children.toList().asReversed()
            children.clear()
            callback = afterClose
            afterClose = null
        }
        val failures = CloseFailureAccumulator()
        snapshot.forEachIndexed { index, child ->
            try {
                // closeDetached skips the detached callback, since the set has already been
                // cleared.
                child.closeDetached()
            } catch (failure: Throwable) {
                failures.record(failure)
                try {
                    // The label is the child's insertion position: with A, B, C, C sits at index 0
                    // and reports registration-3, while A reports registration-1.
                    failureSink("$identity/registration-${snapshot.size - index}", failure)
                } catch (reportFailure: Throwable) {
                    failures.record(reportFailure)
                }
            }
        }
        try {
            // The observer runs after every child has been tried, even when some of them failed.
            callback?.invoke()
        } catch (failure: Throwable) {
            failures.record(failure)
            try {
                failureSink("$identity/close-observer", failure)
            } catch (reportFailure: Throwable) {
                failures.record(reportFailure)
            }
        }
        failures.throwIfAny { failed ->
            RegistrationCloseException(
                "${failed.size} registration(s) failed while closing $identity",
                failed,
            )
        }
    }

    internal class OwnedRegistration(
        registration: Registration,
        private var detach: ((OwnedRegistration) -> Unit)?,
    ) : Registration {
        /**
         * Clearing the delegate is the one-shot claim: whichever of close, closeDetached or
         * detachWithoutClosing swaps it first acts, and the others return without doing anything.
         */
        private val delegate = AtomicReference<Registration?>(registration)

        val isAttached: Boolean get() = delegate.get() != null

        /**
         * Owner-side close unlinks the wrapper from the parent before closing the wrapped
         * registration.
         */
        override fun close() {
            val target = delegate.getAndSet(null) ?: return
            val callback = detach
            detach = null
            callback?.invoke(this)
            target.close()
        }

        fun closeDetached() {
            val target = delegate.getAndSet(null) ?: return
            detach = null
            target.close()
        }

        /**
         * Unlinks the wrapper without closing the wrapped registration; composite uses this when
         * the nested composite has already closed itself.
         */
        fun detachWithoutClosing() {
            if (delegate.getAndSet(null) != null) {
                val callback = detach
                detach = null
                callback?.invoke(this)
            }
        }
    }
}
