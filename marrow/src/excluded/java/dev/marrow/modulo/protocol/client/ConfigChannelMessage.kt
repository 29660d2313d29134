package dev.marrow.modulo.protocol.client

import dev.marrow.modulo.protocol.Binary
import dev.marrow.modulo.protocol.NamespacedId

/** One complete, bounded content message on a given versioned config channel. */
public data class ConfigChannelMessage(
    val channel: NamespacedId,
    val schemaVersion: Int,
    val messageId: Long,
    val body: Binary,
)
