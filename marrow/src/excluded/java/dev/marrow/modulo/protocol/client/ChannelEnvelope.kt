/*
 * Holds one message body addressed to a channel. At construction it requires schemaVersion and
 * deliveryFlags to fit the unsigned 16-bit range, or throws IllegalArgumentException.
 */
package dev.marrow.modulo.protocol.client

import dev.marrow.modulo.protocol.Binary
import dev.marrow.modulo.protocol.NamespacedId

public data class ChannelEnvelope(
  val channel: NamespacedId,
  val schemaVersion: Int,
  val messageId: Long,
  val deliveryFlags: Int,
  val body: Binary,
) {
  init {
    require(schemaVersion in 0..0xffff) { "schemaVersion must be a u16" }
    require(deliveryFlags in 0..0xffff) { "deliveryFlags must be a u16" }
  }
}
