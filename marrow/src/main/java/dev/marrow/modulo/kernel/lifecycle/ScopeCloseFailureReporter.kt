/*
 * Receives each registration close failure with its scope and identity.
 */
package dev.marrow.modulo.kernel.lifecycle

import dev.marrow.modulo.common.ScopeId

fun interface ScopeCloseFailureReporter {
    fun report(scopeId: ScopeId, registrationIdentity: String, failure: Throwable)
}
