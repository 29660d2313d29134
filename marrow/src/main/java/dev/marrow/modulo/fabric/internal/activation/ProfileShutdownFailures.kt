/*
 * Gathers the failures from a series of close calls so every call still runs. throwIfAny then
 * throws one throwable: the first VirtualMachineError with the others suppressed, or a new
 * IllegalStateException carrying all ordinary failures.
 */
package dev.marrow.modulo.fabric.internal.activation

internal class ProfileShutdownFailures {
    private val ordinary = ArrayList<Throwable>()
    private var fatal: VirtualMachineError? = null

    fun attempt(close: () -> Unit) {
        try {
            close()
        } catch (failure: Throwable) {
            record(failure)
        }
    }

    fun record(failure: Throwable) {
        // Only the first fatal error is kept as primary. Later fatal errors are stored as ordinary
        // ones, and the primary instance is never stored twice.
        if (failure is VirtualMachineError && fatal == null) {
            fatal = failure
        } else if (failure !== fatal) {
            ordinary += failure
        }
    }

    fun throwIfAny() {
        failureOrNull()?.let { throw it }
    }

    fun failureOrNull(): Throwable? {
        fatal?.let { primary ->
            ordinary.forEach { primary.suppress(it) }
            return primary
        }
        if (ordinary.isEmpty()) return null

        val aggregate = IllegalStateException("${ordinary.size} client profile resource(s) failed to close")
        ordinary.forEach { aggregate.suppress(it) }
        return aggregate
    }

    private fun Throwable.suppress(secondary: Throwable) {
        if (this === secondary) return
        // A failure thrown by addSuppressed itself is dropped.
        runCatching { addSuppressed(secondary) }
    }
}
