/*
 * Sends a body on a channel key without naming a recipient, and returns a CompletionStage<Void>.
 */
package dev.marrow.modulo.kernel.channel

import dev.marrow.modulo.common.ChannelKey
import dev.marrow.modulo.protocol.Binary
import java.util.concurrent.CompletionStage

fun interface ScopedChannelOutbound {
    fun send(key: ChannelKey<*>, body: Binary): CompletionStage<Void>
}
