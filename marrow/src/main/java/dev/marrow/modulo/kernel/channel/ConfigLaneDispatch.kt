/*
 * Possible results of a config-lane dispatch: delivered, unknown channel, or play-only channel.
 */
package dev.marrow.modulo.kernel.channel

enum class ConfigLaneDispatch {
    DELIVERED,
    UNKNOWN_CHANNEL,
    PLAY_ONLY_CHANNEL,
}
