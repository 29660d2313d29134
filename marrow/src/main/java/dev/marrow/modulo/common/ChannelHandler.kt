package dev.marrow.modulo.common

/**
 * Handles decoded messages for a channel registration.
 *
 * Handlers are callbacks run by the registration's delivery scheduler.
 */
fun interface ChannelHandler<T> {
    /** Handles one decoded message. */
    fun handle(message: ChannelMessage<T>)
}
