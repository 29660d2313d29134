/*
 * Pairs a timer purpose with a generation, which must be at least one.
 */
package dev.marrow.modulo.protocol.internal.configuration

/** Generational deadline token. */
data class DeadlineToken(val purpose: DeadlinePurpose, val generation: Long) {
    init { require(generation > 0) { "Deadline generations start at one" } }
}
