/*
 * Ties a single run of a scheduled action to an owner scope. own first registers a one-shot proxy
 * with the owner, then submits a wrapper to the scheduler and keeps the scheduler's handle. The
 * wrapper claims its one start, runs the action with a cancellation check that sees both the proxy
 * and the scheduler, and completes the proxy afterward. Whichever of complete or close terminates
 * the proxy first closes both the owner link and the scheduler handle. A close from another thread
 * then waits, within TaskSubmission's bound, for a running action to finish.
 */
package dev.marrow.modulo.kernel.lifecycle

import dev.marrow.modulo.common.Registration
import dev.marrow.modulo.common.RegistrationOwner
import dev.marrow.modulo.common.ScheduledAction
import java.util.concurrent.CountDownLatch

internal class ScopeOwnedSubmissions(private val owner: RegistrationOwner) {
    fun own(submit: (ScheduledAction) -> Registration, action: ScheduledAction): Registration {
        val proxy = OneShotRegistration()
        val owned = owner.own(proxy)
        // If the proxy was already closed during own, attachOwner closes the owner handle at once.
        proxy.attachOwner(owned)
        // When the owner closed the proxy during own, nothing is submitted to the scheduler.
        if (proxy.isTerminated) return proxy

        val raw = try {
            submit(
                ScheduledAction { delegateCancellation ->
                    when (proxy.claimStart(delegateCancellation.isCancellationRequested())) {
                        StartDecision.START -> try {
                            action.run {
                                // The action sees cancellation requested by either the proxy's
                                // close or the scheduler.
                                proxy.isCancellationRequested || delegateCancellation.isCancellationRequested()
                            }
                        } finally {
                            // complete runs even when the action throws, so a closer waiting on
                            // finished is released.
                            proxy.complete()
                        }
                        // A skipped run still completes, so the owner link and the scheduler
                        // handle are released.
                        StartDecision.SKIP -> proxy.complete()
                        StartDecision.IGNORE -> Unit
                    }
                },
            )
        } catch (failure: Throwable) {
            try {
                // A failed submission closes the proxy to drop its owner registration, and any
                // close failure is added as suppressed.
                proxy.close()
            } catch (closeFailure: Throwable) {
                failure.addSuppressed(closeFailure)
            }
            throw failure
        }
        // If the action completed before submit returned, attachRaw finds the proxy terminated and
        // closes the scheduler handle immediately.
        proxy.attachRaw(raw)
        return proxy
    }

    private enum class StartDecision { START, SKIP, IGNORE }

    private class OneShotRegistration : Registration {
        private val monitor = Object()
        @Volatile private var cancellationRequested = false
        private var callbackClaimed = false
        private var terminated = false
        private var ownerHandle: Registration? = null
        private var rawHandle: Registration? = null
        @Volatile private var runningThread: Thread? = null
        /**
         * Counted down only by complete, so close can wait for a running action to end.
         */
        private val finished = CountDownLatch(1)

        val isCancellationRequested: Boolean get() = cancellationRequested
        val isTerminated: Boolean get() = synchronized(monitor) { terminated }

        fun attachOwner(handle: Registration) {
            val closeNow = synchronized(monitor) {
                if (terminated) true else {
                    check(ownerHandle == null) { "One-shot owner handle is already attached" }
                    ownerHandle = handle
                    false
                }
            }
            if (closeNow) handle.close()
        }

        fun attachRaw(handle: Registration) {
            val closeNow = synchronized(monitor) {
                if (terminated) true else {
                    check(rawHandle == null) { "One-shot raw handle is already attached" }
                    rawHandle = handle
                    false
                }
            }
            if (closeNow) handle.close()
        }

        // Only the first callback invocation may run the action; later ones are ignored.
        fun claimStart(delegateCancellationRequested: Boolean): StartDecision =
            synchronized(monitor) {
                if (callbackClaimed) StartDecision.IGNORE else {
                    callbackClaimed = true
                    if (terminated || delegateCancellationRequested) {
                        // The run is skipped when the proxy is already terminated or the scheduler
                        // already requests cancellation; the first invocation is still consumed.
                        StartDecision.SKIP
                    } else {
                        // Recorded under the monitor so that close knows which thread it has to
                        // wait for.
                        runningThread = Thread.currentThread()
                        StartDecision.START
                    }
                }
            }

        fun complete() {
            try {
                closeResources(terminate(requestCancellation = false))
            } finally {
                runningThread = null
                finished.countDown()
            }
        }

        override fun close() {
            // Sets the cancellation flag even if the proxy is already terminated, so a running
            // action can still observe it.
            closeResources(terminate(requestCancellation = true))
            val current = runningThread ?: return
            // A close issued from inside the action itself returns without waiting, since it would
            // otherwise wait on its own latch.
            if (current === Thread.currentThread()) return
            // check throws IllegalStateException when awaitClose reports that the action did not
            // finish within the bound.
            check(TaskSubmission.awaitClose(finished)) {
                "a scheduled action did not stop within ${TaskSubmission.CLOSE_BOUND.toSeconds()} s " +
                    "of its scope closing; it does not observe cancellation"
            }
        }

        /**
         * Hands out the two handles at most once; any later caller gets null and closes nothing.
         */
        private fun terminate(requestCancellation: Boolean): Resources? = synchronized(monitor) {
            if (requestCancellation) cancellationRequested = true
            if (terminated) null else {
                terminated = true
                Resources(ownerHandle, rawHandle).also {
                    ownerHandle = null
                    rawHandle = null
                }
            }
        }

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
                // The first failure is rethrown and a later distinct failure is suppressed onto
                // it; takeIf avoids adding an exception as suppressed to itself, which Throwable
                // rejects.
                firstFailure?.takeIf { it !== failure }?.addSuppressed(failure) ?: run {
                    firstFailure = failure
                }
            }
            firstFailure?.let { throw it }
        }

        private data class Resources(val owner: Registration?, val raw: Registration?)
    }
}
