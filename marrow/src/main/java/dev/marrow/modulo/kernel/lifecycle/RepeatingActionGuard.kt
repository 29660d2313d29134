package dev.marrow.modulo.kernel.lifecycle

import dev.marrow.modulo.common.CancellationState
import dev.marrow.modulo.common.ScheduledAction

/**
 * Runs one repetition and isolates non-fatal failures, so that one failing
 * repetition cannot tear down the repeating registration.
 */
internal class RepeatingActionGuard(
    private val action: ScheduledAction,
    private val report: (Throwable, consecutiveFailures: Int) -> Unit,
) {
    private var consecutiveFailures = 0

    /**
     * Exactly one repetition. Virtual machine errors propagate; any other
     * failure is counted and reported.
     */
    fun runOnce(cancellation: CancellationState) {
        try {
            action.run(cancellation)
            // A success resets the streak, so the count reported is consecutive failures only.
            consecutiveFailures = 0
        } catch (failure: VirtualMachineError) {
            // Virtual machine errors such as OutOfMemoryError are rethrown rather than counted.
            throw failure
        } catch (failure: Throwable) {
            // The count saturates at Int.MAX_VALUE instead of wrapping to a negative number.
            if (consecutiveFailures < Int.MAX_VALUE) consecutiveFailures += 1
            report(failure, consecutiveFailures)
        }
    }
}
