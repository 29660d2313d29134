/*
 * Owns a set of registrations and closes them together, newest first, when the composite closes.
 * Each owned registration is wrapped in an OwnedRegistration that removes itself from the children
 * list if it is closed on its own. Nested composites made by composite() are owned like any other
 * child and detach from this parent when they close first. Each close failure goes to the failure
 * sink and is collected, and all of them are rethrown as one exception after every child has been
 * tried.
 */
package dev.marrow.modulo.kernel.lifecycle

import dev.marrow.modulo.common.CompositeRegistration
import dev.marrow.modulo.common.Registration
import java.util.concurrent.atomic.AtomicReference

internal class KernelCompositeRegistration(
    private val identity: String,
    private val failureSink: (String, Throwable) -> Unit
) : CompositeRegistration {
    private val monitor = Any()
    /**
     * Guarded by monitor; close() clears it under the lock and then closes a snapshot outside it.
     */
    private val children = ArrayList<OwnedRegistration>()

    @Volatile
    private var closed = false
    /**
     * Set at most once, by composite() on the child; it is cleared by close() and run after the
     * children are closed.
     */
    private var afterClose: (() -> Unit)? = null

    constructor(identity: String) : this(identity, { _, _ -> })

    /**
     * Filters on isAttached because a child closed on another thread is detached briefly before it
     * is removed from the list.
     */
    override val size: Int
        get() = synchronized(monitor) { children.count(OwnedRegistration::isAttached) }

    override val isClosed: Boolean
        get() = closed

    override fun own(registration: Registration): Registration {
        require(registration !== this) { "A composite cannot own itself" }
        val owned = OwnedRegistration(registration, this::detached)
        // The check and the insert share one lock, so a concurrent close() cannot miss a newly
        // added child; with 65,536 children held, the next own() is rejected.
        val rejectionMessage = synchronized(monitor) {
            when {
                closed -> "Registration owner $identity is closed"
                children.size >= MAXIMUM_REGISTRATIONS -> {
                    "Registration owner $identity exceeds $MAXIMUM_REGISTRATIONS registrations"
                }

                else -> {
                    children += owned
                    null
                }
            }
        }
        // A rejected registration is closed at once so it is not left unowned; its own close
        // failure is attached as suppressed to the thrown exception.
        if (rejectionMessage != null) {
            val closeFailure = runCatching(registration::close).exceptionOrNull()
            throw IllegalStateException(rejectionMessage).also { rejection ->
                closeFailure?.let(rejection::addSuppressed)
            }
        }
        return owned
    }

    override fun composite(): CompositeRegistration {
        val child = KernelCompositeRegistration("$identity/composite", failureSink)
        val owned = own(child) as OwnedRegistration
        // The child reports its own close back to this parent, which then drops the wrapper
        // without closing the child a second time.
        child.afterClose { owned.detachWithoutClosing() }
        return child
    }

    private fun afterClose(callback: () -> Unit) {
        synchronized(monitor) {
            check(afterClose == null) { "Close observer is already installed" }
            // If the child is already closed, the callback runs at once so the parent still drops
            // it.
            if (closed) {
                callback()
            } else {
                afterClose = callback
            }
        }
    }

    private fun detached(owned: OwnedRegistration) {
        synchronized(monitor) { children.remove(owned) }
    }

    override fun close() {
        // Marks the composite closed and takes a reversed snapshot under the lock, so child close
        // code runs without holding the monitor.
        val (snapshot, callback) = synchronized(monitor) {
            if (closed) return
            closed = true
            val reversed = children.asReversed().toList()
            children.clear()
            reversed to afterClose.also { afterClose = null }
        }
        val failures = CloseFailureAccumulator()
        // closeDetached skips detach because the list is already cleared; with three children the
        // newest closes first and is labelled registration-3.
        snapshot.forEachIndexed { index, child ->
            runCatching(child::closeDetached).onFailure { failure ->
                failures.record(failure)
                runCatching {
                    failureSink("$identity/registration-${snapshot.size - index}", failure)
                }.onFailure(failures::record)
            }
        }
        // The close observer runs after all children, whether or not any of them failed.
        runCatching { callback?.invoke() }.onFailure { failure ->
            failures.record(failure)
            runCatching { failureSink("$identity/close-observer", failure) }
                .onFailure(failures::record)
        }
        failures.throwIfAny { closeFailures ->
            RegistrationCloseException(
                "${closeFailures.size} registration(s) failed while closing $identity",
                closeFailures
            )
        }
    }

    /**
     * The atomic swap to null lets only one of the three close paths act on the delegate.
     */
    internal class OwnedRegistration(
        registration: Registration,
        private val detach: (OwnedRegistration) -> Unit
    ) : Registration {
        private val delegate = AtomicReference<Registration?>(registration)

        val isAttached: Boolean
            get() = delegate.get() != null

        override fun close() {
            val registration = delegate.getAndSet(null) ?: return
            detach(this)
            registration.close()
        }

        fun closeDetached() {
            delegate.getAndSet(null)?.close()
        }

        /**
         * Used when the wrapped registration has already closed itself, so only the list entry is
         * removed.
         */
        fun detachWithoutClosing() {
            if (delegate.getAndSet(null) != null) detach(this)
        }
    }

    private companion object {
        const val MAXIMUM_REGISTRATIONS = 65_536
    }
}
