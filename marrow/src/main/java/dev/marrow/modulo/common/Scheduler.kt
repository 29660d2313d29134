/*
 * Runs actions now, after a delay or repeatedly. execute and schedule adapt a ScheduledAction
 * through its run method and return the task handle as the Registration.
 */
package dev.marrow.modulo.common

import java.time.Duration

public interface Scheduler {
    public fun execute(action: ScheduledAction): Registration = submit(action::run)

    public fun schedule(delay: Duration, action: ScheduledAction): Registration =
        submitAfter(delay, action::run)

    public fun <T> submit(action: TaskAction<T>): TaskHandle<T>

    public fun <T> submitAfter(delay: Duration, action: TaskAction<T>): TaskHandle<T>

    public fun scheduleRepeating(
        initialDelay: Duration,
        period: Duration,
        action: ScheduledAction,
    ): Registration

    /**
     * Limits for delays, repeat periods and consecutive failures; this interface itself checks
     * none of them.
     */
    public companion object {
        public val MAXIMUM_DELAY: Duration = Duration.ofDays(365)
        public val MINIMUM_REPEAT_PERIOD: Duration = Duration.ofMillis(50)
        public const val MAXIMUM_CONSECUTIVE_REPEATING_FAILURES: Int = 16
    }
}
