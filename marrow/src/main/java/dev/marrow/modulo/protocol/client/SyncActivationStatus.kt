/*
 * Activation outcome, decoded from its wire ordinal.
 */
package dev.marrow.modulo.protocol.client

import dev.marrow.modulo.protocol.ProtocolErrorCode
import dev.marrow.modulo.protocol.ProtocolException

enum class SyncActivationStatus {
  ACTIVE,
  FAILED;

  companion object {
    /**
     * 0 maps to ACTIVE and 1 to FAILED; any other value, negatives included, throws BAD_FRAME.
     */
    fun fromWire(value: Int): SyncActivationStatus = entries.getOrNull(value)
      ?: throw ProtocolException(ProtocolErrorCode.BAD_FRAME, "Unknown activation status $value")
  }
}
