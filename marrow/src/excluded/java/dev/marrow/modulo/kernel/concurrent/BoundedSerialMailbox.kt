/*
 * Runs queued actions one at a time on an executor, always taking completion actions ahead of
 * ordinary ones. Each enqueue path adds under the lock and, if no drain is active, claims the
 * draining flag and submits one drain task, which loops until both queues are empty. Payload
 * enqueues count frame slots and bytes; exceeding either limit discards everything queued, enters
 * terminal state and queues only the overflow action. In terminal state, every lane except the
 * cleanup lane rejects new work, and finish hands back the recorded failure reason. Executor
 * rejection and failing callbacks also force terminal state, while cleanup actions marked to
 * survive termination are kept.
 */
package dev.marrow.modulo.kernel.concurrent

import dev.marrow.modulo.protocol.Binary
import java.util.ArrayDeque
import java.util.concurrent.Executor

/**
 * Executes queued work one action at a time on the executor, with bounded
 * payload admission. Payloads are copied at admission; the mailbox owns only
 * the detached copies.
 */
internal class BoundedSerialMailbox(
    private val executor: Executor,
    private val frameSlotLimit: Int,
    private val payloadByteLimit: Long,
    private val isComplete: () -> Boolean,
    private val onActionFailure: (Throwable) -> Unit,
    private val onExecutorRejection: (String) -> Unit,
) {
    private val lock = Any()
    private val completionQueue = ArrayDeque<QueuedAction>()
    private val ordinaryQueue = ArrayDeque<QueuedAction>()
    /**
     * True from the moment one drain is claimed until that drain finds both queues empty, so at
     * most one drain is submitted or running at a time.
     */
    private var draining = false
    /**
     * Running totals for payload actions still queued; drain subtracts an action's share when it
     * removes the action, not after the action has run.
     */
    private var queuedFrameSlots = 0
    private var queuedPayloadBytes = 0L
    /**
     * Once set, only enqueueCleanupCompletion can still admit work.
     */
    private var terminal = false
    private var terminalFailure: String? = null
    /**
     * Ensures onExecutorRejection is called at most once, however many submissions fail.
     */
    private var rejectionReported = false

    init {
        // With frameSlotLimit 1, a second payload enqueued before the first is drained already
        // overflows.
        require(frameSlotLimit > 0) { "frameSlotLimit must be positive" }
        require(payloadByteLimit > 0L) { "payloadByteLimit must be positive" }
    }

    fun enqueue(action: Runnable): MailboxAdmission {
        val submit = synchronized(lock) {
            // isComplete is called while the lock is held, so it must not call back into this
            // mailbox.
            if (terminal || isComplete()) return MailboxAdmission.REJECTED
            ordinaryQueue.addLast(QueuedAction(action))
            markDrainForSubmission()
        }
        // Submission happens outside the lock, and only when this call claimed the draining flag.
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

    /**
     * Cleanup lane whose actions survive termination. It is rejected only once
     * the mailbox is complete; after termination the action joins the ordinary queue.
     */
    fun enqueueCleanupCompletion(action: Runnable): MailboxAdmission {
        val submit = synchronized(lock) {
            if (isComplete()) return MailboxAdmission.REJECTED
            val queued = QueuedAction(action, survivesTermination = true)
            // After termination, the action is queued behind the termination action instead of
            // jumping ahead of it.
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
    ): MailboxAdmission {
        var admission = MailboxAdmission.ACCEPTED
        val submit = synchronized(lock) {
            if (terminal || isComplete()) return MailboxAdmission.REJECTED
            val nextSlots = queuedFrameSlots + 1
            // Throws ArithmeticException if the byte total would overflow a Long; nothing has been
            // queued at that point.
            val nextBytes = Math.addExact(queuedPayloadBytes, payload.size.toLong())
            // With limits of 4 slots and 1000 bytes and 3 payloads totalling 900 queued, a
            // 200-byte payload makes 1100 > 1000 and overflows.
            if (nextSlots > frameSlotLimit || nextBytes > payloadByteLimit) {
                admission = MailboxAdmission.OVERFLOW
                // The overflow path clears both queues, including cleanup actions marked to
                // survive termination.
                clearLocked()
                terminal = true
                terminalFailure = overflowReason
                ordinaryQueue.addLast(QueuedAction(overflowAction))
            } else {
                queuedFrameSlots = nextSlots
                queuedPayloadBytes = nextBytes
                // Because the bytes are copied, the caller may reuse its array once this returns.
                val retained = payload.copyOf()
                ordinaryQueue.addLast(
                    QueuedAction(
                        action = Runnable { onPayload(retained) },
                        payloadBytes = retained.size,
                    ),
                )
            }
            markDrainForSubmission()
        }
        if (submit) submitDrain()
        return admission
    }

    fun enqueueBinaryPayload(
        payload: ByteArray,
        overflowReason: String,
        onPayload: (Binary) -> Unit,
        overflowAction: Runnable,
    ): MailboxAdmission {
        var admission = MailboxAdmission.ACCEPTED
        val submit = synchronized(lock) {
            if (terminal || isComplete()) return MailboxAdmission.REJECTED
            val nextSlots = queuedFrameSlots + 1
            val nextBytes = Math.addExact(queuedPayloadBytes, payload.size.toLong())
            if (nextSlots > frameSlotLimit || nextBytes > payloadByteLimit) {
                admission = MailboxAdmission.OVERFLOW
                clearLocked()
                terminal = true
                terminalFailure = overflowReason
                ordinaryQueue.addLast(QueuedAction(overflowAction))
            } else {
                queuedFrameSlots = nextSlots
                queuedPayloadBytes = nextBytes
                // Uses the same limit check as enqueuePayload, but hands the callback a Binary
                // built from the payload.
                val retained = Binary.copyOf(payload)
                ordinaryQueue.addLast(
                    QueuedAction(
                        action = Runnable { onPayload(retained) },
                        payloadBytes = retained.size,
                    ),
                )
            }
            markDrainForSubmission()
        }
        if (submit) submitDrain()
        return admission
    }

    @JvmOverloads
    fun terminate(action: Runnable, failureReason: String? = null): MailboxAdmission {
        val submit = synchronized(lock) {
            if (terminal || isComplete()) return MailboxAdmission.REJECTED
            // Survivors are collected before clearing so they can be queued again after the
            // termination action, which therefore runs first. Only survivors from the completion
            // queue are kept.
            val cleanupCompletions = completionQueue.filter { it.survivesTermination }
            clearLocked()
            terminal = true
            terminalFailure = failureReason
            ordinaryQueue.addLast(QueuedAction(action))
            cleanupCompletions.forEach { ordinaryQueue.addLast(it) }
            markDrainForSubmission()
        }
        if (submit) submitDrain()
        return MailboxAdmission.ACCEPTED
    }

    /**
     * After this call, only the cleanup lane accepts work, and only until isComplete returns true.
     */
    fun finish(): String? = synchronized(lock) {
        val failure = terminalFailure
        clearLocked()
        terminal = true
        failure
    }

    /**
     * The caller must hold the lock.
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
            // Keeps surviving cleanup, records the diagnostic as the terminal failure, and marks
            // whether this is the first rejection to be reported.
            val notify = synchronized(lock) {
                retainSurvivingCleanupLocked()
                terminal = true
                terminalFailure = diagnostic
                if (rejectionReported) false
                else {
                    rejectionReported = true
                    true
                }
            }
            var callbackFailure: Throwable? = null
            if (notify) {
                try {
                    onExecutorRejection(diagnostic)
                } catch (failure: Throwable) {
                    callbackFailure = failure
                }
            }

            var drainCleanupInline = false
            var resubmit = false
            synchronized(lock) {
                // If nothing is left, the flag is released. On the first rejection a new
                // submission is attempted, and a second rejection during it drains inline because
                // the rejection is then already reported.
                if (completionQueue.isEmpty() && ordinaryQueue.isEmpty()) {
                    draining = false
                } else if (notify) {
                    resubmit = true
                } else {
                    // Rejection was already reported; drain the retained cleanup on this thread.
                    drainCleanupInline = true
                }
            }
            var resubmissionFailure: Throwable? = null
            if (resubmit || drainCleanupInline) {
                try {
                    if (resubmit) submitDrain() else drain()
                } catch (failure: Throwable) {
                    resubmissionFailure = failure
                }
            }

            when {
                // Rethrow priority: the original VirtualMachineError, then the resubmission or
                // callback VirtualMachineError, then the original Error, then the callback
                // failure, then the resubmission failure; the others are attached as suppressed. A
                // plain exception from execute is not rethrown when neither follow-up step fails.
                failure is VirtualMachineError -> {
                    callbackFailure?.let(failure::addSuppressed)
                    resubmissionFailure?.let(failure::addSuppressed)
                    throw failure
                }
                resubmissionFailure is VirtualMachineError && callbackFailure !is VirtualMachineError -> {
                    callbackFailure?.let(resubmissionFailure::addSuppressed)
                    throw resubmissionFailure
                }
                callbackFailure is VirtualMachineError -> {
                    resubmissionFailure?.let(callbackFailure::addSuppressed)
                    throw callbackFailure
                }
                failure is Error -> {
                    callbackFailure?.let(failure::addSuppressed)
                    resubmissionFailure?.let(failure::addSuppressed)
                    throw failure
                }
                callbackFailure != null -> {
                    resubmissionFailure?.let(callbackFailure::addSuppressed)
                    throw callbackFailure
                }
                resubmissionFailure != null -> throw resubmissionFailure
            }
        }
    }

    /**
     * Each pass takes one action under the lock and runs it outside the lock, so callers can
     * enqueue while an action runs.
     */
    private fun drain() {
        while (true) {
            val action = synchronized(lock) {
                if (completionQueue.isEmpty() && ordinaryQueue.isEmpty()) {
                    draining = false
                    return
                }
                val queued = if (completionQueue.isNotEmpty()) completionQueue.removeFirst() else ordinaryQueue.removeFirst()
                queued.payloadBytes?.let {
                    queuedFrameSlots--
                    queuedPayloadBytes -= it.toLong()
                }
                queued
            }
            // Once isComplete is true, the remaining actions are dequeued and discarded without
            // running until both queues are empty.
            if (isComplete()) continue
            try {
                action.action.run()
            } catch (failure: Throwable) {
                if (failure is VirtualMachineError) {
                    terminalizeAfterFatalFailure(failure)
                    throw failure
                }
                try {
                    onActionFailure(failure)
                } catch (callbackFailure: Throwable) {
                    if (callbackFailure is VirtualMachineError) {
                        terminalizeAfterFatalFailure(callbackFailure)
                        throw callbackFailure
                    }
                    // After this, the loop keeps draining whatever surviving cleanup was retained.
                    terminalizeAfterFailureCallbackFailure(callbackFailure)
                }
            }
        }
    }

    /**
     * Unlike the other failure paths, this one keeps no cleanup actions.
     */
    private fun terminalizeAfterFatalFailure(failure: VirtualMachineError) {
        synchronized(lock) {
            clearLocked()
            terminal = true
            terminalFailure = "mailbox drain aborted: ${failure.javaClass.simpleName}"
            // The drain loop ends with the rethrown error, so release the draining flag here.
            draining = false
        }
    }

    private fun terminalizeAfterFailureCallbackFailure(failure: Throwable) {
        synchronized(lock) {
            retainSurvivingCleanupLocked()
            terminal = true
            terminalFailure = "mailbox failure callback aborted: ${failure.javaClass.simpleName}"
        }
    }

    /**
     * The caller must hold the lock. Survivors keep their order, completion-queue ones first, and
     * all end up in the ordinary queue.
     */
    private fun retainSurvivingCleanupLocked() {
        val cleanupCompletions = buildList {
            addAll(completionQueue.filter { it.survivesTermination })
            addAll(ordinaryQueue.filter { it.survivesTermination })
        }
        clearLocked()
        cleanupCompletions.forEach { ordinaryQueue.addLast(it) }
    }

    private fun clearLocked() {
        completionQueue.clear()
        ordinaryQueue.clear()
        queuedFrameSlots = 0
        queuedPayloadBytes = 0L
    }

    /**
     * A non-null payloadBytes marks an action that holds one frame slot and that many counted
     * bytes.
     */
    private data class QueuedAction(
        val action: Runnable,
        val payloadBytes: Int? = null,
        val survivesTermination: Boolean = false,
    )
}
