/*
 * States whether the local end of a channel acts as client or server.
 */
package dev.marrow.modulo.kernel.channel

enum class LocalChannelRole {
    CLIENT,
    SERVER,
}
