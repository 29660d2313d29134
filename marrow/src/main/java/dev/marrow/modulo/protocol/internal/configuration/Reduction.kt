/*
 * Pairs a resulting state with a list of commands, empty by default.
 */
package dev.marrow.modulo.protocol.internal.configuration

internal data class Reduction<out S, out C : Any>(
    val state: S,
    val commands: List<C> = emptyList(),
)
