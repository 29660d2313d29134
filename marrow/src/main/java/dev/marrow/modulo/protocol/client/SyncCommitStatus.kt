/*
 * Per-entry commit outcome, decoded from its wire ordinal.
 */
package dev.marrow.modulo.protocol.client

import dev.marrow.modulo.protocol.ProtocolErrorCode
import dev.marrow.modulo.protocol.ProtocolException

enum class SyncCommitStatus {
  PRESENT,
  COMMITTED,
  CORRUPT,
  INVALID_ARTIFACT;

  companion object {
    /**
     * Values 0 to 3 follow declaration order, so reordering constants changes the wire meaning;
     * other values throw BAD_FRAME.
     */
    fun fromWire(value: Int): SyncCommitStatus = entries.getOrNull(value)
      ?: throw ProtocolException(ProtocolErrorCode.BAD_FRAME, "Unknown commit status $value")
  }
}
