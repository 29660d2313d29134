/*
 * Thrown when a channel already has a receiver; it carries a ModuloFailure coded
 * CHANNEL_DUPLICATE_RECEIVER, never retryable, reusing the exception message.
 */
package dev.marrow.modulo.common

class DuplicateChannelReceiverException(channelId: ChannelId) : IllegalStateException(
    "A receiver is already registered for channel $channelId",
),
    ModuloFailureCarrier {
    override val failure = ModuloFailure(
        code = ModuloFailureCode.CHANNEL_DUPLICATE_RECEIVER,
        retryability = ModuloRetryability.NEVER,
        message = message!!,
    )
}
