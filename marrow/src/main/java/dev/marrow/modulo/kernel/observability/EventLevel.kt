/*
 * Four event severity levels, declared as DEBUG, INFO, WARN, ERROR.
 */
package dev.marrow.modulo.kernel.observability

public enum class EventLevel {
    DEBUG,
    INFO,
    WARN,
    ERROR,
}
