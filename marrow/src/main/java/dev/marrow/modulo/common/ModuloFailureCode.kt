/*
 * Failure categories a ModuloFailure can report, from closed lifecycles to internal errors.
 */
package dev.marrow.modulo.common

public enum class ModuloFailureCode {
    LIFECYCLE_CLOSED,
    CHANNEL_DUPLICATE_RECEIVER,
    CHANNEL_BACKPRESSURE,
    CHANNEL_UNAUTHORIZED,
    INTERNAL,
}
