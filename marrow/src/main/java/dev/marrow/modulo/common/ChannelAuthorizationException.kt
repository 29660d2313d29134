/*
 * Security exception for a denied channel, exposing a never-retryable CHANNEL_UNAUTHORIZED failure
 * that carries the same message.
 */
package dev.marrow.modulo.common

/** Signals a channel authorization failure. */
class ChannelAuthorizationException(message: String) :
    SecurityException(message),
    ModuloFailureCarrier {
    override val failure: ModuloFailure =
        ModuloFailure(ModuloFailureCode.CHANNEL_UNAUTHORIZED, ModuloRetryability.NEVER, message)
}
