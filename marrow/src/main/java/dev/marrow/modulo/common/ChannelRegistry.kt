package dev.marrow.modulo.common

/**
 * Subsystem-facing payload exchange.
 *
 * Subsystems create typed keys and register handlers.
 */
interface ChannelRegistry {
    /** Registers [handler] with a concrete [scheduler]. */
    fun <T> receive(
        key: ChannelKey<T>,
        scheduler: DeliveryScheduler,
        handler: ChannelHandler<T>,
    ): Registration

    /** Registers [handler] with the default scheduler. */
    fun <T> receive(
        key: ChannelKey<T>,
        handler: ChannelHandler<T>,
    ): Registration

    /** Creates the high-level sender for [key]. */
    fun <T> sender(key: ChannelKey<T>): ScopedSender<T>
}
