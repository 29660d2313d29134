/*
 * Wraps a Scheduler so that every submission is registered with the given owner. One-shot actions
 * go through ScopeOwnedSubmissions and typed tasks go through ScopeOwnedTasks. For repeating
 * schedules, the delegate's registration is owned directly. submitAfter and scheduleRepeating
 * check their durations with the companion functions before the delegate is called.
 */
package dev.marrow.modulo.kernel.lifecycle

import dev.marrow.modulo.common.Registration
import dev.marrow.modulo.common.RegistrationOwner
import dev.marrow.modulo.common.ScheduledAction
import dev.marrow.modulo.common.Scheduler
import dev.marrow.modulo.common.TaskAction
import dev.marrow.modulo.common.TaskHandle

import java.time.Duration

/** Bounds scheduler submissions to the lifetime of the owning scope. */
internal class ScopeOwnedScheduler(
    private val delegate: Scheduler,
    private val owner: RegistrationOwner,
) : Scheduler {
    private val submissions = ScopeOwnedSubmissions(owner)

    override fun execute(action: ScheduledAction): Registration =
        submissions.own(delegate::execute, action)

    override fun schedule(delay: Duration, action: ScheduledAction): Registration =
        submissions.own({ delegate.schedule(delay, it) }, action)

    override fun <T : Any> submit(action: TaskAction<T>): TaskHandle<T> =
        ownedTask(action, delegate::submit)

    override fun <T : Any> submitAfter(delay: Duration, action: TaskAction<T>): TaskHandle<T> {
        requireDelay(delay)
        return ownedTask(action) { delegate.submitAfter(delay, it) }
    }

    override fun scheduleRepeating(
        initialDelay: Duration,
        period: Duration,
        action: ScheduledAction,
    ): Registration {
        requireRepeat(initialDelay, period)
        // Unlike the one-shot paths, there is no proxy here: the delegate's own repeating
        // registration is passed to owner.own, and that result is returned.
        return owner.own(delegate.scheduleRepeating(initialDelay, period, action))
    }

    private fun <T : Any> ownedTask(
        action: TaskAction<T>,
        submit: (TaskAction<T>) -> TaskHandle<T>,
    ): TaskHandle<T> = ScopeOwnedTasks.owned(owner, submit, action)

    companion object {
        fun requireDelay(delay: Duration) {
            // Both bounds are inclusive, so Duration.ZERO and exactly MAXIMUM_DELAY pass, while
            // Duration.ofMillis(-1) fails require with IllegalArgumentException.
            require(!delay.isNegative && delay <= Scheduler.MAXIMUM_DELAY) {
                "Delay must be in 0..${Scheduler.MAXIMUM_DELAY}"
            }
        }

        fun requireRepeat(initialDelay: Duration, period: Duration) {
            requireDelay(initialDelay)
            // The initial delay may be zero, but the period has its own lower bound,
            // MINIMUM_REPEAT_PERIOD, and both upper bounds are inclusive.
            require(period >= Scheduler.MINIMUM_REPEAT_PERIOD && period <= Scheduler.MAXIMUM_DELAY) {
                "Repeat period must be in ${Scheduler.MINIMUM_REPEAT_PERIOD}..${Scheduler.MAXIMUM_DELAY}"
            }
        }
    }
}
