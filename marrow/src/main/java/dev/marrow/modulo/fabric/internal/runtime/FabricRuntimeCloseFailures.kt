/*
 * Collects failures from closing runtime resources and turns them into one throwable. A
 * VirtualMachineError becomes the primary failure and the others are added as suppressed. Normal
 * shutdown uses failureOrNull or throwIfAny, which require that there is no startup failure.
 * Rollback uses rethrowStartupFailure, which requires one and always throws.
 */
package dev.marrow.modulo.fabric.internal.runtime

internal class FabricRuntimeCloseFailures(
    private val startupFailure: Throwable? = null,
) {
    private val ordinary = ArrayList<Throwable>()
    /**
     * A startup failure that is itself a VirtualMachineError starts as the fatal one.
     */
    private var fatal: VirtualMachineError? = startupFailure as? VirtualMachineError

    fun attempt(close: () -> Unit) {
        try {
            close()
        } catch (failure: Throwable) {
            record(failure)
        }
    }

    fun record(failure: Throwable) {
        when {
            // Only the first VirtualMachineError becomes fatal, and later ones are kept as
            // ordinary failures.
            failure is VirtualMachineError && fatal == null -> fatal = failure
            // Skips recording the fatal instance again, for example a startup failure that is
            // reported twice.
            failure === fatal -> Unit
            else -> ordinary += failure
        }
    }

    fun failureOrNull(): Throwable? {
        check(startupFailure == null) {
            "Normal shutdown cannot carry a startup failure"
        }
        fatal?.let { primary ->
            ordinary.forEach { primary.suppress(it) }
            return primary
        }
        if (ordinary.isEmpty()) return null
        // For example, two ordinary failures give "2 Fabric runtime resource(s) failed to close",
        // with both of them suppressed under it.
        val aggregate = IllegalStateException("${ordinary.size} Fabric runtime resource(s) failed to close")
        ordinary.forEach { aggregate.suppress(it) }
        return aggregate
    }

    fun throwIfAny() {
        failureOrNull()?.let { throw it }
    }

    fun rethrowStartupFailure(): Nothing {
        val original = checkNotNull(startupFailure)
        // A fatal error takes precedence over the startup failure, which is then suppressed under
        // it.
        fatal?.let { primary ->
            if (original !== primary) primary.suppress(original)
            ordinary.forEach { primary.suppress(it) }
            throw primary
        }
        ordinary.forEach { original.suppress(it) }
        throw original
    }

    private fun Throwable.suppress(secondary: Throwable) {
        if (this === secondary) return
        // Any exception from addSuppressed is swallowed, so attaching a secondary failure cannot
        // replace the one being thrown.
        runCatching { addSuppressed(secondary) }
    }
}
