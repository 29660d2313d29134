/*
 * Reports a scope's close failures: the first becomes the cause, the rest are suppressed, and the
 * message counts them all.
 */
package dev.marrow.modulo.kernel.lifecycle

import dev.marrow.modulo.common.ScopeId

class ScopeCloseException internal constructor(
    val scopeId: ScopeId,
    failures: Collection<Throwable>
) : RuntimeException(
    "${failures.size} failure(s) while closing scope $scopeId",
    failures.firstOrNull()
) {
    init {
        failures.drop(1).forEach(::addSuppressed)
    }
}
