/*
 * Collects close failures, keeping the first VM error apart as fatal so it is thrown ahead of
 * ordinary failures.
 */
package dev.marrow.modulo.kernel.lifecycle

internal class CloseFailureAccumulator {
    private val diagnostics = ArrayList<Throwable>()
    private var fatal: VirtualMachineError? = null

    fun record(failure: Throwable) {
        if (failure is VirtualMachineError && fatal == null) {
            fatal = failure
        } else if (failure !== fatal) {
            diagnostics += failure
        }
    }

    fun throwIfAny(exception: (Collection<Throwable>) -> Throwable) {
        fatal?.let { failure ->
            diagnostics.forEach(failure::addSuppressed)
            throw failure
        }
        if (diagnostics.isNotEmpty()) throw exception(diagnostics)
    }
}
