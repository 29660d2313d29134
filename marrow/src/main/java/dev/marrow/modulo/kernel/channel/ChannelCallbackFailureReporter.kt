/*
 * Single-method callback that receives the extension identity, the channel and the Throwable of a
 * failed channel callback.
 */
package dev.marrow.modulo.kernel.channel

import dev.marrow.modulo.common.ChannelId
import dev.marrow.modulo.common.ExtensionIdentity

fun interface ChannelCallbackFailureReporter {
    fun report(identity: ExtensionIdentity, channel: ChannelId, failure: Throwable)
}
