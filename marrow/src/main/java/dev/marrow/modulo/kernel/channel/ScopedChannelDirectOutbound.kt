/*
 * Sends a body on a channel key to one recipient given by UUID, and returns a CompletionStage that
 * completes with no value.
 */
package dev.marrow.modulo.kernel.channel

import dev.marrow.modulo.common.ChannelKey
import dev.marrow.modulo.protocol.Binary
import java.util.UUID
import java.util.concurrent.CompletionStage

fun interface ScopedChannelDirectOutbound {
    fun sendTo(
        key: ChannelKey<*>,
        body: Binary,
        recipient: UUID,
    ): CompletionStage<Void>
}
