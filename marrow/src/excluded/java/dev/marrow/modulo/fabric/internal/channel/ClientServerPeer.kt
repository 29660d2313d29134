/*
 * Declares an internal PeerContext implementation with no members of its own.
 */
package dev.marrow.modulo.fabric.internal.channel

import dev.marrow.modulo.common.PeerContext

internal class ClientServerPeer : PeerContext
