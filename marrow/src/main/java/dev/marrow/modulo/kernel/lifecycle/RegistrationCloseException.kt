/*
 * Makes the first failure the cause and adds the rest as suppressed exceptions.
 */
package dev.marrow.modulo.kernel.lifecycle

class RegistrationCloseException internal constructor(
    message: String,
    failures: Collection<Throwable>
) : RuntimeException(message, failures.firstOrNull()) {
    init {
        failures.drop(1).forEach(::addSuppressed)
    }
}
