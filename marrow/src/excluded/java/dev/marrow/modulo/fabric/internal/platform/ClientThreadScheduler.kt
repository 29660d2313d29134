/*
 * Adapts the Scheduler contract to two executors: the ScheduledExecutorService only measures
 * delays, and the client executor runs the work. The Registration-returning methods share one
 * pattern: a per-call AtomicBoolean that the returned Registration sets and the action re-reads,
 * both before starting and through its cancellation supplier, so a cancel that races a handoff
 * still skips the run. The TaskHandle methods instead wrap the action in a TaskSubmission, which
 * also receives executor rejections. Repeating work adds a pending flag so timer ticks collapse
 * while a run is still queued.
 */
package dev.marrow.modulo.fabric.internal.platform

import dev.marrow.modulo.common.Registration
import dev.marrow.modulo.common.ScheduledAction
import dev.marrow.modulo.common.Scheduler
import dev.marrow.modulo.common.TaskAction
import dev.marrow.modulo.common.TaskHandle
import dev.marrow.modulo.kernel.lifecycle.RepeatingActionGuard
import dev.marrow.modulo.kernel.lifecycle.TaskSubmission
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.time.Duration
import java.util.concurrent.Executor
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Runs scheduled work on the client thread. Delayed and repeating work first waits on [timer] and
 * only then joins the client queue. Repeating work uses one timer future and stops queueing new
 * runs once cancelled.
 */
internal class ClientThreadScheduler(
    private val clientThread: Executor,
    private val timer: ScheduledExecutorService,
) : Scheduler {
    override fun execute(action: ScheduledAction): Registration {
        val cancelled = AtomicBoolean()
        clientThread.execute { runIsolated(action, cancelled) }
        // Cancelling only flips the flag: a queued run returns early in runIsolated, and a running
        // action sees it through the supplier it was given.
        return Registration { cancelled.set(true) }
    }

    override fun schedule(delay: Duration, action: ScheduledAction): Registration {
        require(!delay.isNegative) { "Schedule delay cannot be negative" }
        val cancelled = AtomicBoolean()
        val pending = timer.schedule(
            { clientThread.execute { runIsolated(action, cancelled) } },
            delay.toNanos(),
            TimeUnit.NANOSECONDS,
        )
        return Registration {
            cancelled.set(true)
            // Passing false never interrupts a run; the flag still covers a run the timer has
            // already handed to the client queue.
            pending.cancel(false)
        }
    }

    override fun <T> submit(action: TaskAction<T>): TaskHandle<T> {
        val submission = TaskSubmission(action)
        try {
            clientThread.execute(submission::run)
        } catch (failure: Throwable) {
            // A rejecting client executor fails the handle instead of throwing to the caller.
            submission.reject(failure)
        }
        return submission
    }

    override fun <T> submitAfter(delay: Duration, action: TaskAction<T>): TaskHandle<T> {
        require(!delay.isNegative) { "Schedule delay cannot be negative" }
        val submission = TaskSubmission(action)
        val future = try {
            timer.schedule(
                { clientThread.execute(submission::run) },
                delay.toNanos(),
                TimeUnit.NANOSECONDS,
            )
        } catch (failure: Throwable) {
            submission.reject(failure)
            return submission
        }
        // The native hook cancels only the timer wait, not work already handed to the client thread.
        submission.attachNative(Runnable { future.cancel(false) })
        return submission
    }

    override fun scheduleRepeating(
        initialDelay: Duration,
        period: Duration,
        action: ScheduledAction,
    ): Registration {
        val cancelled = AtomicBoolean()
        // Set while one run sits on the client queue, and ticks that find it set are dropped. With
        // a 50 ms period and a 200 ms client stall, about three ticks queue nothing and a single
        // run follows.
        val pendingRun = AtomicBoolean()
        val guard = RepeatingActionGuard(action, { failure, count ->
            logger.warn(
                "modulo repeating client task failed ({} consecutive); contained",
                count,
                failure,
            )
        }, { cancelled.set(true) })
        val timerHandle = timer.scheduleAtFixedRate(
            {
                // Never queue a second invocation while the previous one is still pending on the
                // client thread.
                if (!cancelled.get() && pendingRun.compareAndSet(false, true)) {
                    clientThread.execute {
                        try {
                            if (!cancelled.get()) {
                                guard.runOnce { cancelled.get() }
                            }
                        } finally {
                            // Cleared in finally so that a throwing run cannot leave the flag set
                            // and silence every later tick.
                            pendingRun.set(false)
                        }
                    }
                }
            },
            initialDelay.toNanos(),
            period.toNanos(),
            TimeUnit.NANOSECONDS,
        )
        return Registration {
            cancelled.set(true)
            timerHandle.cancel(false)
        }
    }

    private fun runIsolated(action: ScheduledAction, cancelled: AtomicBoolean) {
        if (cancelled.get()) {
            return
        }
        try {
            // Only RuntimeException is contained here; any other Throwable leaves runIsolated and
            // reaches the client executor.
            action.run { cancelled.get() }
        } catch (failure: RuntimeException) {
            // One misbehaving client task must neither unwind timer plumbing nor prevent later
            // scheduled work.
            logger.warn("modulo client task failed; contained", failure)
        }
    }

    private companion object {
        val logger: Logger = LoggerFactory.getLogger("modulo")
    }
}
