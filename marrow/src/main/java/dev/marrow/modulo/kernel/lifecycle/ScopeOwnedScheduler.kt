/*
 * Wraps a Scheduler so that every submission it accepts is tied to a RegistrationOwner. Plain and
 * delayed actions go through ScopeOwnedSubmissions, and tasks go through ScopeOwnedTasks. For
 * repeating schedules, the delegate's registration is handed straight to the owner. Delays are
 * validated before anything reaches the delegate.
 */
package dev.marrow.modulo.kernel.lifecycle

import dev.marrow.modulo.common.Registration
import dev.marrow.modulo.common.RegistrationOwner
import dev.marrow.modulo.common.ScheduledAction
import dev.marrow.modulo.common.Scheduler
import dev.marrow.modulo.common.TaskAction
import dev.marrow.modulo.common.TaskHandle
import java.time.Duration

internal class ScopeOwnedScheduler(
    private val delegate: Scheduler,
    private val owner: RegistrationOwner,
) : Scheduler {
    private val submissions = ScopeOwnedSubmissions(owner)

    override fun execute(action: ScheduledAction): Registration =
        submissions.own({ delegate.execute(it) }, action)

    override fun schedule(delay: Duration, action: ScheduledAction): Registration {
        requireDelay(delay)
        return submissions.own({ delegate.schedule(delay, it) }, action)
    }

    override fun <T> submit(action: TaskAction<T>): TaskHandle<T> =
        action.ownedTask { delegate.submit(it) }

    override fun <T> submitAfter(delay: Duration, action: TaskAction<T>): TaskHandle<T> {
        requireDelay(delay)
        return action.ownedTask { delegate.submitAfter(delay, it) }
    }

    override fun scheduleRepeating(
        initialDelay: Duration,
        period: Duration,
        action: ScheduledAction,
    ): Registration {
        requireRepeat(initialDelay, period)
        return owner.own(delegate.scheduleRepeating(initialDelay, period, action))
    }

    private fun <T> TaskAction<T>.ownedTask(
        submit: (TaskAction<T>) -> TaskHandle<T>,
    ): TaskHandle<T> =
        ScopeOwnedTasks.owned(owner, submit, this)

    companion object {
        // Zero passes this check; only negative durations are rejected.
        fun requireDelay(delay: Duration) = require(!delay.isNegative) { "Delay must be non-negative" }

        fun requireRepeat(initialDelay: Duration, period: Duration) {
            requireDelay(initialDelay)
            // The period must be strictly positive, so zero and negative periods fail, while the
            // initial delay may be zero.
            require(!period.isNegative && !period.isZero) { "Repeat period must be positive" }
        }
    }
}
