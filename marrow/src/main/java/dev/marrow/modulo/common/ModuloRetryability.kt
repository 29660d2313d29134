/*
 * Says whether a failed operation may be retried later or never.
 */
package dev.marrow.modulo.common

public enum class ModuloRetryability {
    NEVER,
    LATER,
}
