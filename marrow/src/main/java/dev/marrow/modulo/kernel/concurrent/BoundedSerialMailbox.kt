/*
 * Runs submitted actions one at a time on an executor, with completion actions always taken ahead
 * of ordinary ones. A payload action counts against a frame-slot limit and a byte budget. When
 * either limit would be exceeded, the mailbox turns terminal, drops every queued action except
 * cleanup completions, and puts the overflow action at the head of the queue. Once terminal, only
 * cleanup completions are admitted. A rejected drain or a failing failure callback also makes the
 * mailbox terminal, and `finish` returns the recorded reason. All fields are guarded by `lock`,
 * but actions and callbacks run outside it.
 */
package dev.marrow.modulo.kernel.concurrent

import dev.marrow.modulo.protocol.Binary
import java.util.ArrayDeque
import java.util.concurrent.Executor

internal class BoundedSerialMailbox(
    private val executor: Executor,
    private val frameSlotLimit: Int,
    private val payloadByteLimit: Long,
    private val isComplete: () -> Boolean,
    private val onActionFailure: (Throwable) -> Unit,
    private val onExecutorRejection: (String) -> Unit,
) {
    /**
     * Both limits must be at least one, so an empty mailbox always has room for a first payload.
     */
    init {
        require(frameSlotLimit > 0) { "frameSlotLimit must be positive" }
        require(payloadByteLimit > 0) { "payloadByteLimit must be positive" }
    }

    /**
     * Guards every mutable field below, and `isComplete` is only checked while it is held.
     */
    private val lock = Any()
    private val completionQueue = ArrayDeque<QueuedAction>()
    private val ordinaryQueue = ArrayDeque<QueuedAction>()
    /**
     * True from the moment a drain is claimed until `drain` finds both queues empty, so at most
     * one drain is submitted or running at a time.
     */
    private var draining = false
    /**
     * These counters cover only payload actions and are released when an action is dequeued, not
     * when it finishes running.
     */
    private var queuedFrameSlots = 0
    private var queuedPayloadBytes = 0L
    private var terminal = false
    private var terminalFailure: String? = null
    /**
     * Makes sure `onExecutorRejection` is called at most once, however many submissions are
     * rejected.
     */
    private var rejectionReported = false

    fun enqueue(action: Runnable): MailboxAdmission {
        val submit = synchronized(lock) {
            if (terminal || isComplete()) return MailboxAdmission.REJECTED
            ordinaryQueue.addLast(QueuedAction(action))
            markDrainForSubmission()
        }
        // The executor is called after the lock is released, so a rejection handler or an executor
        // that runs inline starts without the lock held.
        if (submit) submitDrain()
        return MailboxAdmission.ACCEPTED
    }

    fun enqueueCompletion(action: Runnable): MailboxAdmission {
        val submit = synchronized(lock) {
            if (terminal || isComplete()) return MailboxAdmission.REJECTED
            completionQueue.addLast(QueuedAction(action))
            markDrainForSubmission()
        }
        if (submit) submitDrain()
        return MailboxAdmission.ACCEPTED
    }

    fun enqueueCleanupCompletion(action: Runnable): MailboxAdmission {
        val submit = synchronized(lock) {
            if (isComplete()) return MailboxAdmission.REJECTED
            val queued = QueuedAction(action, survivesTermination = true)
            // When the mailbox is terminal, the cleanup action goes to the ordinary queue, behind
            // the termination action and any cleanup that survived.
            if (terminal) ordinaryQueue.addLast(queued) else completionQueue.addLast(queued)
            markDrainForSubmission()
        }
        if (submit) submitDrain()
        return MailboxAdmission.ACCEPTED
    }

    fun enqueuePayload(
        payload: ByteArray,
        overflowReason: String,
        onPayload: (ByteArray) -> Unit,
        overflowAction: Runnable,
    ): MailboxAdmission = enqueueRetainedPayload(
        payloadBytes = payload.size,
        overflowReason = overflowReason,
        overflowAction = overflowAction,
    ) {
        // The copy is taken on admission, so the caller may reuse its array while the action
        // waits.
        val retained = payload.copyOf()
        Runnable { onPayload(retained) }
    }

    fun enqueueBinaryPayload(
        payload: ByteArray,
        overflowReason: String,
        onPayload: (Binary) -> Unit,
        overflowAction: Runnable,
    ): MailboxAdmission = enqueueRetainedPayload(
        payloadBytes = payload.size,
        overflowReason = overflowReason,
        overflowAction = overflowAction,
    ) {
        val retained = Binary.copyOf(payload)
        Runnable { onPayload(retained) }
    }

    private inline fun enqueueRetainedPayload(
        payloadBytes: Int,
        overflowReason: String,
        overflowAction: Runnable,
        retain: () -> Runnable,
    ): MailboxAdmission {
        var admission = MailboxAdmission.ACCEPTED
        val submit = synchronized(lock) {
            if (terminal || isComplete()) return MailboxAdmission.REJECTED
            // Writing the byte check as a subtraction avoids `Long` overflow. With a limit of 100
            // and 90 bytes queued, an 11-byte payload overflows but a 10-byte one fits. With the
            // slots full, even an empty payload overflows.
            if (
                queuedFrameSlots >= frameSlotLimit
                || payloadBytes > payloadByteLimit - queuedPayloadBytes
            ) {
                // On overflow the payload is dropped and `overflowAction` is queued in its place.
                // The caller gets OVERFLOW rather than REJECTED.
                admission = MailboxAdmission.OVERFLOW
                beginTerminationLocked(
                    action = overflowAction,
                    failureReason = overflowReason,
                )
            } else {
                // `retain` is called only when the payload is accepted, so no copy is made on
                // overflow.
                val queued = retain()
                ordinaryQueue.addLast(QueuedAction(queued, payloadBytes))
                queuedFrameSlots += 1
                queuedPayloadBytes += payloadBytes
            }
            // Both branches queue something, so a drain is claimed either way.
            markDrainForSubmission()
        }
        if (submit) submitDrain()
        return admission
    }

    @JvmOverloads
    fun terminate(action: Runnable, failureReason: String? = null): MailboxAdmission {
        val submit = synchronized(lock) {
            if (terminal || isComplete()) return MailboxAdmission.REJECTED
            beginTerminationLocked(action, failureReason)
            markDrainForSubmission()
        }
        if (submit) submitDrain()
        return MailboxAdmission.ACCEPTED
    }

    /**
     * This does not wait for a running drain. Pending cleanup actions are discarded here as well.
     */
    fun finish(): String? = synchronized(lock) {
        val failure = terminalFailure
        clearLocked()
        terminal = true
        failure
    }

    /**
     * Must be called under `lock`. It returns true only to the one caller that switched `draining`
     * on, and that caller must then call `submitDrain`.
     */
    private fun markDrainForSubmission(): Boolean {
        if (draining) return false
        draining = true
        return true
    }

    private fun submitDrain() {
        try {
            executor.execute { drain() }
        } catch (failure: Throwable) {
            val diagnostic =
                "configuration worker rejected mailbox drain: ${failure.message ?: failure.javaClass.simpleName}"
            // A rejected drain makes the mailbox terminal but keeps cleanup actions, and only the
            // first rejection is reported.
            val reportFailure = synchronized(lock) {
                retainSurvivingCleanupLocked()
                terminal = true
                terminalFailure = diagnostic
                if (rejectionReported) {
                    false
                } else {
                    rejectionReported = true
                    true
                }
            }
            // The callback runs outside the lock, and its throwable is held back so the remaining
            // cleanup is still handled.
            val callbackFailure = if (reportFailure) {
                try {
                    onExecutorRejection(diagnostic)
                    null
                } catch (failure: Throwable) {
                    failure
                }
            } else {
                null
            }
            // Surviving cleanup is resubmitted after the first rejection and drained inline after later ones.
            val drainInline = synchronized(lock) {
                // Releasing `draining` here lets a later cleanup enqueue claim and submit a drain
                // of its own.
                if (completionQueue.isEmpty() && ordinaryQueue.isEmpty()) {
                    draining = false
                    false
                } else {
                    true
                }
            }
            val resubmissionFailure = if (drainInline) {
                try {
                    if (reportFailure) {
                        // If this second submission is also rejected, the nested call finds
                        // `rejectionReported` already set and drains inline on this thread.
                        submitDrain()
                    } else {
                        drain()
                    }
                    null
                } catch (failure: Throwable) {
                    failure
                }
            } else {
                null
            }
            // Throwables are rethrown in this order: the executor's own VirtualMachineError, then
            // one from resubmission, then one from the callback, then any other Error from the
            // executor, then the callback failure, then the resubmission failure. An ordinary
            // exception from the executor is not rethrown, so a RejectedExecutionException with a
            // callback that throws IllegalStateException ends in IllegalStateException.
            if (failure is VirtualMachineError) {
                callbackFailure?.let(failure::addSuppressed)
                resubmissionFailure?.let(failure::addSuppressed)
                throw failure
            }
            if (
                resubmissionFailure is VirtualMachineError
                && callbackFailure !is VirtualMachineError
            ) {
                callbackFailure?.let(resubmissionFailure::addSuppressed)
                throw resubmissionFailure
            }
            if (callbackFailure is VirtualMachineError) {
                resubmissionFailure?.let(callbackFailure::addSuppressed)
                throw callbackFailure
            }
            if (failure is Error) {
                callbackFailure?.let(failure::addSuppressed)
                resubmissionFailure?.let(failure::addSuppressed)
                throw failure
            }
            callbackFailure?.let { primary ->
                resubmissionFailure?.let(primary::addSuppressed)
                throw primary
            }
            resubmissionFailure?.let { primary ->
                throw primary
            }
        }
    }

    private fun drain() {
        while (true) {
            // Each action is taken under the lock and run after it is released, so new work can be
            // enqueued while an action runs.
            val action = synchronized(lock) {
                if (completionQueue.isEmpty() && ordinaryQueue.isEmpty()) {
                    draining = false
                    return
                }
                val queued = if (completionQueue.isNotEmpty()) {
                    completionQueue.removeFirst()
                } else {
                    ordinaryQueue.removeFirst()
                }
                queued.payloadBytes?.let { payloadBytes ->
                    queuedFrameSlots -= 1
                    queuedPayloadBytes -= payloadBytes
                }
                queued
            }
            // Once `isComplete` is true, dequeued actions are discarded without running, and the
            // loop keeps emptying the queues.
            if (!isComplete()) {
                try {
                    action.action.run()
                } catch (failure: Throwable) {
                    if (failure is VirtualMachineError) {
                        // `draining` is reset here because the throw leaves the loop before it can
                        // find the queues empty.
                        terminalizeAfterFatalFailure(failure)
                        throw failure
                    }
                    try {
                        // Other failures go to `onActionFailure`, and draining continues with the
                        // next action.
                        onActionFailure(failure)
                    } catch (failureCallbackFailure: Throwable) {
                        if (failureCallbackFailure is VirtualMachineError) {
                            terminalizeAfterFatalFailure(failureCallbackFailure)
                            throw failureCallbackFailure
                        }
                        // A failing failure callback makes the mailbox terminal, but the loop
                        // stays alive so the surviving cleanup still runs.
                        terminalizeAfterFailureCallbackFailure(failureCallbackFailure)
                    }
                }
            }
        }
    }

    private fun terminalizeAfterFatalFailure(failure: VirtualMachineError) {
        synchronized(lock) {
            clearLocked()
            terminal = true
            terminalFailure =
                "mailbox drain aborted: ${failure.javaClass.simpleName}"
            draining = false
        }
    }

    private fun terminalizeAfterFailureCallbackFailure(failure: Throwable) {
        synchronized(lock) {
            retainSurvivingCleanupLocked()
            terminal = true
            terminalFailure =
                "mailbox failure callback aborted: ${failure.javaClass.simpleName}"
        }
    }

    /**
     * Must hold `lock`. The resulting order is the termination action first, then cleanup actions
     * that came from the completion queue, then cleanup actions from the ordinary queue.
     */
    private fun beginTerminationLocked(action: Runnable, failureReason: String?) {
        retainSurvivingCleanupLocked()
        terminal = true
        terminalFailure = failureReason
        ordinaryQueue.addFirst(QueuedAction(action))
    }

    // Keeps only cleanup actions, moving pending completions ahead of the ordinary queue.
    private fun retainSurvivingCleanupLocked() {
        completionQueue.removeIf { !it.survivesTermination }
        ordinaryQueue.removeIf { !it.survivesTermination }
        while (completionQueue.isNotEmpty()) {
            // Taking from the tail and pushing to the head keeps the completions in their original
            // order.
            ordinaryQueue.addFirst(completionQueue.removeLast())
        }
        // Payload actions never survive termination, so no budget remains in use.
        queuedFrameSlots = 0
        queuedPayloadBytes = 0L
    }

    private fun clearLocked() {
        completionQueue.clear()
        ordinaryQueue.clear()
        queuedFrameSlots = 0
        queuedPayloadBytes = 0L
    }

    /**
     * `payloadBytes` is null for actions that are not payloads. `survivesTermination` is true only
     * for actions from `enqueueCleanupCompletion`.
     */
    private data class QueuedAction(
        val action: Runnable,
        val payloadBytes: Int? = null,
        val survivesTermination: Boolean = false,
    )
}
