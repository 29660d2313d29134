/*
 * A peer handle that names the client router used for pinned sends.
 */
package dev.marrow.modulo.fabric.internal.channel

import dev.marrow.modulo.common.PeerContext

internal class ClientServerPeer(internal val router: ClientChannelRouter) : PeerContext
