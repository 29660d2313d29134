/*
 * Wraps one TaskAction as a single-shot task whose state moves once from PENDING, under a lock, to
 * one terminal state. The outcome is published through a CompletableFuture that callers see only
 * as a minimal completion stage. The task is started by run or runForDelegate, or ended early by
 * cancel, reject or close. Whichever path first passes the PENDING check decides the outcome, and
 * later attempts are ignored or throw. Two registration handles can be attached; they are closed
 * when the task ends, or at once if attached after that. Cancellation is cooperative: the action
 * polls a flag.
 */
package dev.marrow.modulo.kernel.lifecycle

import dev.marrow.modulo.common.CancellationState
import dev.marrow.modulo.common.Registration
import dev.marrow.modulo.common.TaskAction
import dev.marrow.modulo.common.TaskCancelledException
import dev.marrow.modulo.common.TaskHandle
import dev.marrow.modulo.common.TaskState

import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionStage
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

internal class TaskSubmission<T>(private val action: TaskAction<T>) : TaskHandle<T>, CancellationState {
    /**
     * Chosen inside the lock so that running the action, completing the future and closing handles
     * all happen outside it.
     */
    private enum class StartDecision {
        START,
        CANCEL,
        IGNORE,
    }

    private val monitor = Any()
    private val future = CompletableFuture<T>()
    /**
     * Each handle is closed only by the release call that swaps it to null under the monitor.
     */
    private var nativeHandle: Registration? = null
    private var ownerHandle: Registration? = null

    /**
     * Written only under the monitor; volatile so the taskState getter can read it without
     * locking.
     */
    @Volatile
    private var state = TaskState.PENDING

    /**
     * Set by cancel before taking the lock, so a running action observes it even though its state
     * stays RUNNING.
     */
    @Volatile
    private var cancelRequested = false

    @Volatile
    private var runningThread: Thread? = null

    /**
     * Only this class can complete the stage, since callers get the minimal view.
     */
    override val completion: CompletionStage<T> = future.minimalCompletionStage()
    override val taskState: TaskState
        get() = state
    override val cancellationRequested: Boolean
        get() = cancelRequested

    override fun isCancellationRequested(): Boolean = cancelRequested

    /**
     * A second attach throws even after the task ends; a handle attached to a finished task is
     * closed here, outside the lock.
     */
    fun attachNative(handle: Registration) {
        val closeNow = synchronized(monitor) {
            check(nativeHandle == null) { "Task native handle is already attached" }
            if (state != TaskState.PENDING && state != TaskState.RUNNING) {
                true
            } else {
                nativeHandle = handle
                false
            }
        }
        if (closeNow) {
            handle.close()
        }
    }

    fun attachOwner(handle: Registration) {
        val closeNow = synchronized(monitor) {
            check(ownerHandle == null) { "Task owner handle is already attached" }
            if (state != TaskState.PENDING && state != TaskState.RUNNING) {
                true
            } else {
                ownerHandle = handle
                false
            }
        }
        if (closeNow) {
            handle.close()
        }
    }

    /**
     * Swallows every failure except VirtualMachineError because the outcome is already in the
     * future, e.g. the TaskCancelledException of a task cancelled before start.
     */
    fun run() {
        try {
            runForDelegate(NO_CANCELLATION)
        } catch (failure: VirtualMachineError) {
            throw failure
        } catch (e: Throwable) {
        }
    }

    /**
     * The delegate's flag is read once before locking; if it is set while the task is pending, the
     * task becomes CANCELLED and the action never runs.
     */
    internal fun runForDelegate(delegateCancellation: CancellationState): T {
        val delegateCancelled = delegateCancellation.isCancellationRequested()
        val decision = synchronized(monitor) {
            when {
                state != TaskState.PENDING -> StartDecision.IGNORE
                delegateCancelled -> {
                    cancelRequested = true
                    state = TaskState.CANCELLED
                    StartDecision.CANCEL
                }
                else -> {
                    state = TaskState.RUNNING
                    runningThread = Thread.currentThread()
                    StartDecision.START
                }
            }
        }

        return when (decision) {
            StartDecision.CANCEL -> {
                val failure = TaskCancelledException("The task was cancelled before it started")
                future.completeExceptionally(failure)
                releaseHandles()
                throw failure
            }
            StartDecision.IGNORE -> {
                // State is reread outside the lock, so CANCELLED maps to TaskCancelledException
                // and RUNNING, COMPLETED or FAILED to IllegalStateException.
                if (state == TaskState.CANCELLED) {
                    throw TaskCancelledException("The task was cancelled before it started")
                }
                throw IllegalStateException("The task is no longer pending")
            }
            StartDecision.START -> {
                val value = try {
                    // Each poll by the action reports true if this task was cancelled or the
                    // delegate's flag is set.
                    action.run(CancellationState { cancelRequested || delegateCancellation.isCancellationRequested() })
                } catch (failure: Throwable) {
                    // State turns terminal before the future completes, so completion callbacks
                    // already see FAILED.
                    finish(TaskState.FAILED)
                    future.completeExceptionally(failure)
                    // Only a VirtualMachineError can escape releaseHandles; if the action also
                    // failed with one, the action's error wins and the release error is suppressed
                    // onto it.
                    try {
                        releaseHandles()
                    } catch (releaseFailure: VirtualMachineError) {
                        if (failure is VirtualMachineError) {
                            if (releaseFailure !== failure) {
                                failure.addSuppressed(releaseFailure)
                            }
                            throw failure
                        }
                        throw releaseFailure
                    }
                    throw failure
                }
                finish(TaskState.COMPLETED)
                future.complete(value)
                releaseHandles()
                value
            }
        }
    }

    /**
     * Has no effect unless the task is still pending; a running task is unaffected.
     */
    fun reject(failure: Throwable) {
        synchronized(monitor) {
            if (state != TaskState.PENDING) return
            state = TaskState.FAILED
        }
        future.completeExceptionally(failure)
        releaseHandles()
    }

    /**
     * Returns true only for the PENDING to CANCELLED move; on a running task it just raises the
     * flag and returns false.
     */
    override fun cancel(): Boolean {
        cancelRequested = true
        val cancelledNow = synchronized(monitor) {
            if (state != TaskState.PENDING) {
                false
            } else {
                state = TaskState.CANCELLED
                true
            }
        }
        if (cancelledNow) {
            future.completeExceptionally(TaskCancelledException("The task was cancelled before it started"))
            releaseHandles()
        }
        return cancelledNow
    }

    override fun close() {
        cancel()
        // No wait when the task never started or already finished, or when the action closes its
        // own scope.
        val running = runningThread ?: return
        if (running === Thread.currentThread()) return
        // The running task is not interrupted; it must observe cancellation on its own.
        val ended = try {
            // Waits up to 30 s; an ExecutionException or CancellationException means the task
            // already ended.
            future.get(CLOSE_BOUND.toNanos(), TimeUnit.NANOSECONDS)
            true
        } catch (e: TimeoutException) {
            false
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
            false
        } catch (e: Exception) {
            // Any other failure means the task has already ended.
            true
        }
        // An interrupted wait also counts as not ended, so it throws after restoring the interrupt
        // flag.
        if (!ended) {
            throw IllegalStateException(
                "a task did not stop within ${CLOSE_BOUND.toSeconds()} s of its scope closing; it does not observe cancellation",
            )
        }
    }

    /**
     * Only a RUNNING task changes state, but runningThread is cleared in every case.
     */
    private fun finish(terminal: TaskState) {
        synchronized(monitor) {
            if (state == TaskState.RUNNING) {
                state = terminal
            }
        }
        runningThread = null
    }

    private fun releaseHandles() {
        val resources = synchronized(monitor) {
            val pair = ownerHandle to nativeHandle
            ownerHandle = null
            nativeHandle = null
            pair
        }
        val failures = CloseFailureAccumulator()
        // Both handles are closed even if the first throws, owner before native.
        runCatching { resources.first?.close() }.onFailure(failures::record)
        runCatching { resources.second?.close() }.onFailure(failures::record)
        // The aggregated close failure is discarded; only a VirtualMachineError propagates.
        try {
            failures.throwIfAny { closeFailures ->
                RegistrationCloseException(
                    "${closeFailures.size} registration handle(s) failed while releasing a task",
                    closeFailures,
                )
            }
        } catch (failure: VirtualMachineError) {
            throw failure
        } catch (e: Throwable) {
        }
    }

    companion object {
        /**
         * Used by run, so the action sees only this task's own cancellation flag.
         */
        private val NO_CANCELLATION = CancellationState { false }
        val CLOSE_BOUND: Duration = Duration.ofSeconds(30L)

        /** Waits up to CLOSE_BOUND for the latch, retrying on interruption and restoring the interrupt flag afterwards. */
        internal fun awaitClose(finished: CountDownLatch): Boolean {
            var interrupted = false
            try {
                while (true) {
                    try {
                        // Each retry after an interrupt restarts the full 30 s bound; false means
                        // the latch did not reach zero in time.
                        return finished.await(CLOSE_BOUND.toNanos(), TimeUnit.NANOSECONDS)
                    } catch (e: InterruptedException) {
                        interrupted = true
                    }
                }
            } finally {
                if (interrupted) {
                    Thread.currentThread().interrupt()
                }
            }
        }
    }
}
