package dev.marrow.modulo.common

/** Signals that a channel exceeds its 64-callback pending window. */
class ChannelBackpressureException(
    channelId: ChannelId,
) : IllegalStateException("Channel $channelId exceeds 64 pending callbacks"),
    ModuloFailureCarrier {
    /**
     * The message is always built by the constructor, so the non-null assertion holds.
     */
    override val failure: ModuloFailure =
        ModuloFailure(ModuloFailureCode.CHANNEL_BACKPRESSURE, ModuloRetryability.LATER, message!!)
}
