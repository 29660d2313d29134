/*
 * Runs one task through a small state machine and publishes its outcome through a completion stage
 * backed by a single future. A task leaves PENDING once, under the monitor. runForDelegate moves
 * it to RUNNING and then to COMPLETED or FAILED, while cancel and reject move it straight to
 * CANCELLED or FAILED. After each terminal transition, releaseHandles closes the owner and native
 * registrations.
 */
package dev.marrow.modulo.kernel.lifecycle

import dev.marrow.modulo.common.CancellationState
import dev.marrow.modulo.common.Registration
import dev.marrow.modulo.common.TaskAction
import dev.marrow.modulo.common.TaskCancelledException
import dev.marrow.modulo.common.TaskHandle
import dev.marrow.modulo.common.TaskState
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionStage

class TaskSubmission<T : Any> internal constructor(
    private val action: TaskAction<T>,
) : TaskHandle<T>, CancellationState {

    /**
     * Guards state and both handle fields. Completing the future and closing handles happen
     * outside this lock.
     */
    private val monitor = Any()
    private val rawFuture = CompletableFuture<T>()
    private var nativeHandle: Registration? = null
    private var ownerHandle: Registration? = null

    @Volatile
    private var state: TaskState = TaskState.PENDING

    @Volatile
    private var cancelRequested = false

    /**
     * A minimal stage stops callers from completing the future themselves.
     */
    override val completion: CompletionStage<T> = rawFuture.minimalCompletionStage()

    override val taskState: TaskState
        get() = state

    override val cancellationRequested: Boolean
        get() = cancelRequested

    override fun isCancellationRequested(): Boolean = cancelRequested

    /**
     * If the task is already terminal, the handle is closed at once outside the lock instead of
     * being stored. Attaching while another handle is held throws IllegalStateException.
     */
    fun attachNative(handle: Registration) {
        val closeImmediately = synchronized(monitor) {
            check(nativeHandle == null) { "Task native handle is already attached" }
            if (state != TaskState.PENDING && state != TaskState.RUNNING) {
                true
            } else {
                nativeHandle = handle
                false
            }
        }
        if (closeImmediately) {
            handle.close()
        }
    }

    /**
     * Follows the same rules as attachNative, for the owner registration.
     */
    fun attachOwner(handle: Registration) {
        val closeImmediately = synchronized(monitor) {
            check(ownerHandle == null) { "Task owner handle is already attached" }
            if (state != TaskState.PENDING && state != TaskState.RUNNING) {
                true
            } else {
                ownerHandle = handle
                false
            }
        }
        if (closeImmediately) {
            handle.close()
        }
    }

    /**
     * Runs the task without delegate cancellation; only [VirtualMachineError] propagates.
     */
    fun run() {
        try {
            // NO_CANCELLATION leaves this task's own cancel flag as the only cancellation signal.
            runForDelegate(NO_CANCELLATION)
        } catch (failure: VirtualMachineError) {
            throw failure
        } catch (_: Throwable) {
            // Task failures are reported through the completion stage.
        }
    }

    /**
     * Meant to be called once. A later call throws TaskCancelledException if the task was
     * cancelled, or IllegalStateException otherwise. Delegate cancellation is sampled once before
     * start; later requests reach the action only through its CancellationState.
     */
    internal fun runForDelegate(delegateCancellation: CancellationState): T {
        val cancelledBeforeStart = delegateCancellation.isCancellationRequested()
        val decision = synchronized(monitor) {
            when (state) {
                TaskState.PENDING -> if (cancelledBeforeStart) {
                    // Setting the flag keeps cancellationRequested consistent with the CANCELLED
                    // state.
                    cancelRequested = true
                    state = TaskState.CANCELLED
                    StartDecision.CANCEL
                } else {
                    state = TaskState.RUNNING
                    StartDecision.START
                }
                else -> StartDecision.IGNORE
            }
        }
        when (decision) {
            StartDecision.IGNORE -> {
                // A task that is running, completed or rejected falls through to
                // IllegalStateException.
                if (state === TaskState.CANCELLED) {
                    throw TaskCancelledException("The task was cancelled before it started")
                }
                throw IllegalStateException("The task is no longer pending")
            }
            StartDecision.CANCEL -> {
                val cancelled = TaskCancelledException("The task was cancelled before it started")
                rawFuture.completeExceptionally(cancelled)
                releaseHandles()
                throw cancelled
            }
            StartDecision.START -> Unit
        }

        val value = try {
            action.run(
                CancellationState { cancelRequested || delegateCancellation.isCancellationRequested() },
            )
        } catch (failure: Throwable) {
            // The state turns terminal before the future completes, so stage callbacks see FAILED.
            finish(TaskState.FAILED)
            rawFuture.completeExceptionally(failure)
            try {
                releaseHandles()
            } catch (cleanupFailure: VirtualMachineError) {
                if (failure is VirtualMachineError) {
                    if (cleanupFailure !== failure) failure.addSuppressed(cleanupFailure)
                    throw failure
                }
                throw cleanupFailure
            }
            throw failure
        }
        // A cancel() during RUNNING leaves the state alone, so a run that returns normally still
        // ends COMPLETED.
        finish(TaskState.COMPLETED)
        rawFuture.complete(value)
        releaseHandles()
        return value
    }

    /**
     * Has no effect unless the task is still PENDING.
     */
    fun reject(failure: Throwable) {
        synchronized(monitor) {
            if (state != TaskState.PENDING) return
            state = TaskState.FAILED
        }
        rawFuture.completeExceptionally(failure)
        releaseHandles()
    }

    override fun cancel(): Boolean {
        // Set even after start, so a running action can observe it. The method returns true only
        // for the PENDING to CANCELLED transition.
        cancelRequested = true
        val cancelled = synchronized(monitor) {
            if (state != TaskState.PENDING) return@synchronized false
            state = TaskState.CANCELLED
            true
        }
        if (cancelled) {
            rawFuture.completeExceptionally(TaskCancelledException("The task was cancelled before it started"))
            releaseHandles()
        }
        return cancelled
    }

    private fun finish(terminal: TaskState) {
        synchronized(monitor) {
            // Only RUNNING is replaced, so an existing terminal state is never overwritten.
            if (state == TaskState.RUNNING) state = terminal
        }
    }

    private fun releaseHandles() {
        // The fields are cleared under the lock, so a stored handle is closed at most once here.
        val (owner, native) = synchronized(monitor) {
            (ownerHandle to nativeHandle).also {
                ownerHandle = null
                nativeHandle = null
            }
        }
        // The owner is closed before the native handle, and the second close runs even if the
        // first throws. Anything thrown by throwIfAny is dropped unless it is a
        // VirtualMachineError.
        val failures = CloseFailureAccumulator()
        try {
            owner?.close()
        } catch (throwable: Throwable) {
            failures.record(throwable)
        }
        try {
            native?.close()
        } catch (throwable: Throwable) {
            failures.record(throwable)
        }
        try {
            failures.throwIfAny { closeFailures ->
                RegistrationCloseException(
                    "${closeFailures.size} registration handle(s) failed while releasing a task",
                    closeFailures,
                )
            }
        } catch (failure: VirtualMachineError) {
            throw failure
        } catch (_: Throwable) {
            // Release failures are swallowed; only VirtualMachineError propagates.
        }
    }

    /**
     * CANCEL means delegate cancellation was seen before start. IGNORE means the task had already
     * left PENDING.
     */
    private enum class StartDecision {
        START,
        CANCEL,
        IGNORE,
    }

    private companion object {
        val NO_CANCELLATION: CancellationState = CancellationState { false }
    }
}
