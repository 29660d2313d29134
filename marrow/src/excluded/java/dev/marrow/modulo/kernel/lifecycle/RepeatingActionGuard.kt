/*
 * Runs a scheduled action once per call and cancels the schedule after sixteen failures in a row;
 * any success resets the count.
 */
package dev.marrow.modulo.kernel.lifecycle

import dev.marrow.modulo.common.CancellationState
import dev.marrow.modulo.common.ScheduledAction

internal class RepeatingActionGuard(
    private val action: ScheduledAction,
    private val report: (Throwable, Int) -> Unit,
    private val cancelSchedule: () -> Unit
) {
    private var consecutiveFailures = 0

    fun runOnce(cancellation: CancellationState) {
        runCatching { action.run(cancellation) }
            .onSuccess { consecutiveFailures = 0 }
            .onFailure { failure ->
                if (failure is VirtualMachineError) throw failure
                consecutiveFailures += 1
                report(failure, consecutiveFailures)
                if (consecutiveFailures >= MAXIMUM_CONSECUTIVE_FAILURES) cancelSchedule()
            }
    }

    private companion object {
        const val MAXIMUM_CONSECUTIVE_FAILURES = 16
    }
}
