/*
 * Sends a body on a channel key to the peer described by a PeerContext, and returns a
 * CompletionStage<Void>.
 */
package dev.marrow.modulo.kernel.channel

import dev.marrow.modulo.common.ChannelKey
import dev.marrow.modulo.common.PeerContext
import dev.marrow.modulo.protocol.Binary
import java.util.concurrent.CompletionStage

fun interface ScopedChannelPeerOutbound {
    fun sendTo(key: ChannelKey<*>, body: Binary, peer: PeerContext): CompletionStage<Void>
}
