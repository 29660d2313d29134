package dev.marrow.modulo.common

/** Decoded message and its peer snapshot. */
interface ChannelMessage<T> {
    /** Decoded typed value. */
    val value: T

    /** Peer the message belongs to. */
    val peer: PeerContext
}
