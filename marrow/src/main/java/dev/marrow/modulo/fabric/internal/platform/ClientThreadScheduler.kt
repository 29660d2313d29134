/*
 * Runs scheduler work on a client-thread executor, with a separate timer used only to wait out
 * delays before handing each callback to that executor. Each one-shot action gets a cancellation
 * flag that is shared with its returned Registration. The flag is checked just before the action
 * runs and is passed to the action as its cancel check. Task submissions are wrapped in
 * TaskSubmission, which receives any failure to queue them. Repeating actions drop timer ticks
 * while a run is still queued, so at most one run waits on the client thread.
 */
package dev.marrow.modulo.fabric.internal.platform

import dev.marrow.modulo.common.Registration
import dev.marrow.modulo.common.ScheduledAction
import dev.marrow.modulo.common.Scheduler
import dev.marrow.modulo.common.TaskAction
import dev.marrow.modulo.common.TaskHandle
import dev.marrow.modulo.kernel.lifecycle.RepeatingActionGuard
import dev.marrow.modulo.kernel.lifecycle.TaskSubmission
import java.time.Duration
import java.util.concurrent.Executor
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.slf4j.LoggerFactory

/**
 * [Scheduler] backed by a client game thread.
 *
 * All dispatch and repeating entry points run on [clientThread]; delays
 * elapse on the owned [timer], which only bounces the callback onto
 * [clientThread] and never runs the action itself.
 */
public class ClientThreadScheduler(
    private val clientThread: Executor,
    private val timer: ScheduledExecutorService,
) : Scheduler {

    public override fun execute(action: ScheduledAction): Registration {
        // This flag is the only link between the returned Registration and the queued runnable.
        // Cancelling it after dispatch makes runIsolated return before the action starts.
        val cancelled = AtomicBoolean()
        clientThread.execute { runIsolated(action, cancelled) }

        return Registration { cancelled.set(true) }
    }

    public override fun schedule(delay: Duration, action: ScheduledAction): Registration {
        // A zero delay is accepted. A negative one throws before anything reaches the timer.
        require(!delay.isNegative) { "Schedule delay cannot be negative" }

        val cancelled = AtomicBoolean()
        val pending = timer.schedule(
            { clientThread.execute { runIsolated(action, cancelled) } },
            delay.toNanos(),
            TimeUnit.NANOSECONDS
        )

        return Registration {
            cancelled.set(true)
            // cancel(false) removes the timer entry only while it is still waiting. Once the timer
            // has handed the callback to the client thread, only the flag stops the run.
            pending.cancel(false)
        }
    }

    public override fun <T : Any?> submit(action: TaskAction<T>): TaskHandle<T> {
        val submission = TaskSubmission(action)
        @Suppress("TooGenericExceptionCaught")
        try {
            // If queuing throws, the failure is recorded on the submission instead of escaping, so
            // the caller still gets a handle.
            clientThread.execute { submission.run() }
        } catch (failure: Throwable) {
            submission.reject(failure)
        }

        return submission
    }

    public override fun <T : Any?> submitAfter(delay: Duration, action: TaskAction<T>): TaskHandle<T> {
        require(!delay.isNegative) { "Schedule delay cannot be negative" }

        val submission = TaskSubmission(action)
        @Suppress("TooGenericExceptionCaught")
        val pending = try {
            timer.schedule(
                { clientThread.execute { submission.run() } },
                delay.toNanos(),
                TimeUnit.NANOSECONDS
            )
        } catch (failure: Throwable) {
            submission.reject(failure)
            // There is no timer future to attach, so the rejected submission is returned as is.
            return submission
        }
        submission.attachNative { pending.cancel(false) }

        return submission
    }

    public override fun scheduleRepeating(
        initialDelay: Duration,
        period: Duration,
        action: ScheduledAction
    ): Registration {
        val cancelled = AtomicBoolean()
        // Ticks are coalesced here. With a 50 ms period and a client thread stalled for 120 ms,
        // the ticks at 50 and 100 ms find this flag set and are skipped.
        val pendingRun = AtomicBoolean()
        val guard = RepeatingActionGuard(
            action,
            report = { failure, count -> logRepeatingFailure(failure, count) }
        )
        val timerHandle = timer.scheduleAtFixedRate(
            {
                if (!cancelled.get() && pendingRun.compareAndSet(false, true)) {
                    clientThread.execute {
                        try {
                            // The flag is checked again because cancellation can land between
                            // queuing and running. The guard also receives it as the action's
                            // cancel check.
                            if (!cancelled.get()) guard.runOnce { cancelled.get() }
                        } finally {
                            // Clearing the flag in finally means a throwing run still lets later
                            // ticks queue the next run.
                            pendingRun.set(false)
                        }
                    }
                }
            },
            initialDelay.toNanos(),
            period.toNanos(),
            TimeUnit.NANOSECONDS
        )

        return Registration {
            cancelled.set(true)
            timerHandle.cancel(false)
        }
    }

    /**
     * Shared by execute and schedule. A cancelled action never starts, and RuntimeExceptions are
     * logged instead of propagating to the executor.
     */
    private fun runIsolated(action: ScheduledAction, cancelled: AtomicBoolean) {
        if (cancelled.get()) return
        @Suppress("TooGenericExceptionCaught")
        try {
            action.run { cancelled.get() }
        } catch (failure: RuntimeException) {
            // A faulted one-shot task must not kill the client thread.
            logger.warn("modulo client task failed; contained", failure)
        }
    }

    private companion object {
        private val logger = LoggerFactory.getLogger("modulo")

        private fun logRepeatingFailure(failure: Throwable, count: Int) {
            logger.warn("modulo repeating client task failed ({} consecutive); contained", count, failure)
        }
    }
}
