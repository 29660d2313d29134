/*
 * Carries one message body for a channel, tagged with an id and flags that must fit in 16 bits.
 */
package dev.marrow.modulo.protocol.client

import dev.marrow.modulo.protocol.Binary
import dev.marrow.modulo.protocol.NamespacedId

data class ChannelEnvelope(val channel: NamespacedId, val messageId: Long, val deliveryFlags: Int, val body: Binary) {
    init { require(deliveryFlags in 0..0xFFFF) { "deliveryFlags must be a u16" } }
}
