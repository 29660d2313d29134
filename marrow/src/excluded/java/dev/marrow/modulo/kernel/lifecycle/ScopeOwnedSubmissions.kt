/*
 * Wraps a one-shot action in a proxy registration that is registered with the owner before the
 * action reaches the submit function. Monitor-guarded state in the proxy decides exactly once
 * whether the delegate's callback runs the action or skips it. A single terminate step, reached
 * through completion or close, releases the owner handle and the delegate handle once. The order
 * is attachOwner, then submit, then attachRaw, and a handle attached after termination is closed
 * at once.
 */
package dev.marrow.modulo.kernel.lifecycle

import dev.marrow.modulo.common.Registration
import dev.marrow.modulo.common.RegistrationOwner
import dev.marrow.modulo.common.ScheduledAction

/**
 * Binds a one-shot submission to its scope lifetime. A scope close prevents a not-yet-started
 * action from running without blocking or forcing completion of an action that already started.
 */
internal class ScopeOwnedSubmissions(private val owner: RegistrationOwner) {
    fun own(submit: (ScheduledAction) -> Registration, action: ScheduledAction): Registration {
        val proxy = OneShotRegistration()
        val ownerHandle = owner.own(proxy)
        proxy.attachOwner(ownerHandle)
        // If the proxy was already closed through the owner by this point, nothing is submitted
        // and the terminated proxy is returned.
        if (proxy.isTerminated) return proxy
        val delegateHandle = try {
            submit { delegateCancellation ->
                when (proxy.claimStart(delegateCancellation.isCancellationRequested)) {
                    StartDecision.START ->
                        try {
                            // The action sees cancellation requested from either side, and
                            // complete in finally releases both handles even if the action throws.
                            action.run { proxy.isCancellationRequested || delegateCancellation.isCancellationRequested }
                        } finally {
                            proxy.complete()
                        }
                    StartDecision.SKIP -> proxy.complete()
                    StartDecision.IGNORE -> Unit
                }
            }
        } catch (failure: Throwable) {
            // A failing submit closes the proxy so the owner registration is released; the submit
            // failure stays primary and any close failure is added as suppressed.
            try {
                proxy.close()
            } catch (closeFailure: Throwable) {
                failure.addSuppressed(closeFailure)
            }
            throw failure
        }
        // If the callback already completed or the proxy was closed during submit, attachRaw
        // closes the delegate handle immediately instead of storing it.
        proxy.attachRaw(delegateHandle)
        return proxy
    }

    private enum class StartDecision { START, SKIP, IGNORE }

    private class OneShotRegistration : Registration {
        private val monitor = Any()
        /**
         * This is volatile because the action's cancellation check reads it without the monitor;
         * the other fields are accessed only under the monitor.
         */
        @Volatile private var cancellationRequested = false
        private var callbackClaimed = false
        private var terminated = false
        private var ownerHandle: Registration? = null
        private var rawHandle: Registration? = null

        fun attachOwner(handle: Registration) {
            val closeNow = synchronized(monitor) {
                if (terminated) true
                else {
                    check(ownerHandle == null) { "One-shot owner handle is already attached" }
                    ownerHandle = handle
                    false
                }
            }
            if (closeNow) handle.close()
        }

        fun attachRaw(handle: Registration) {
            val closeNow = synchronized(monitor) {
                if (terminated) true
                else {
                    check(rawHandle == null) { "One-shot raw handle is already attached" }
                    rawHandle = handle
                    false
                }
            }
            if (closeNow) handle.close()
        }

        /**
         * callbackClaimed makes this a single-use gate: the first call returns START or SKIP, and
         * every later call returns IGNORE.
         */
        fun claimStart(delegateCancellationRequested: Boolean): StartDecision = synchronized(monitor) {
            if (callbackClaimed) return@synchronized StartDecision.IGNORE
            callbackClaimed = true
            if (terminated || delegateCancellationRequested) StartDecision.SKIP else StartDecision.START
        }

        val isCancellationRequested: Boolean
            get() = cancellationRequested

        val isTerminated: Boolean
            get() = synchronized(monitor) { terminated }

        fun complete() {
            closeResources(terminate(requestCancellation = false))
        }

        override fun close() {
            closeResources(terminate(requestCancellation = true))
        }

        /**
         * The cancellation flag is set even on an already terminated proxy. The handles are
         * returned and cleared only on the first call, so each is closed at most once, and that
         * happens outside the monitor.
         */
        private fun terminate(requestCancellation: Boolean): Resources? = synchronized(monitor) {
            if (requestCancellation) cancellationRequested = true
            if (terminated) return@synchronized null
            terminated = true
            Resources(owner = ownerHandle, raw = rawHandle).also {
                ownerHandle = null
                rawHandle = null
            }
        }

        /**
         * Both handles are closed even if the first close throws; if both fail, the owner-handle
         * failure is thrown with the raw-handle failure suppressed.
         */
        private fun closeResources(resources: Resources?) {
            if (resources == null) return
            var firstFailure: Throwable? = null
            try {
                resources.owner?.close()
            } catch (failure: Throwable) {
                firstFailure = failure
            }
            try {
                resources.raw?.close()
            } catch (failure: Throwable) {
                if (firstFailure == null) firstFailure = failure
                else if (failure !== firstFailure) firstFailure.addSuppressed(failure)
            }
            firstFailure?.let { throw it }
        }

        private data class Resources(val owner: Registration?, val raw: Registration?)
    }
}
