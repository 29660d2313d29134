package dev.marrow.modulo.common

import java.time.Duration

/**
 * execute and schedule adapt a ScheduledAction and delegate, so implementations need only submit,
 * submitAfter and scheduleRepeating.
 */
interface Scheduler {

  /** Executes an action immediately. */
  fun execute(action: ScheduledAction): Registration = submit { cancellation -> action.run(cancellation) }

  /** Submits an action immediately. */
  fun <T : Any> submit(action: TaskAction<T>): TaskHandle<T>

  /** Schedules an action to run once after [delay]. */
  fun schedule(delay: Duration, action: ScheduledAction): Registration
    = submitAfter(delay) { cancellation -> action.run(cancellation) }

  /** Submits an action after a delay. */
  fun <T : Any> submitAfter(delay: Duration, action: TaskAction<T>): TaskHandle<T>

  /** Schedules repeated work every [period], starting after [initialDelay]. */
  fun scheduleRepeating(
    initialDelay: Duration,
    period: Duration,
    action: ScheduledAction,
  ): Registration
}
