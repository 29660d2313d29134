/*
 * Holds an ERROR frame's code, retryable flag and diagnostic, and rejects diagnostics over 512
 * characters at construction.
 */
package dev.marrow.modulo.protocol.client

import dev.marrow.modulo.protocol.ProtocolErrorCode

/** `ERROR` body. */
data class SyncError(val code: ProtocolErrorCode, val retryable: Boolean, val diagnostic: String) {
  init { require(diagnostic.length <= 512) { "Error diagnostic exceeds 512 characters" } }
}
