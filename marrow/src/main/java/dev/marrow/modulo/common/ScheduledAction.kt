/*
 * A unit of work run with a CancellationState, which Scheduler adapts into a task action.
 */
package dev.marrow.modulo.common

public fun interface ScheduledAction {
    public fun run(cancellation: CancellationState)
}
