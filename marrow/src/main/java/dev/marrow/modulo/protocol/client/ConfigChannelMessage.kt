package dev.marrow.modulo.protocol.client

import dev.marrow.modulo.protocol.Binary
import dev.marrow.modulo.protocol.NamespacedId

/** One reconstructed in-order CHANNEL_MESSAGE. */
data class ConfigChannelMessage(val channel: NamespacedId, val messageId: Long, val body: Binary)
