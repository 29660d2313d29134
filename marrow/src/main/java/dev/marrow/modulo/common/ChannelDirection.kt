package dev.marrow.modulo.common

/** Directions a channel may carry messages in. */
enum class ChannelDirection {
    CLIENTBOUND,
    SERVERBOUND,
    /**
     * One channel may carry messages toward both the client and the server.
     */
    BIDIRECTIONAL,
}
