/*
 * Carries the activation outcome and rejects diagnostics over 512 characters at construction.
 */
package dev.marrow.modulo.protocol.client

/** `ACTIVATED` body. */
data class SyncActivateResult(val status: SyncActivationStatus, val diagnostic: String) {
  init { require(diagnostic.length <= 512) { "Activation diagnostic exceeds 512 characters" } }
}
