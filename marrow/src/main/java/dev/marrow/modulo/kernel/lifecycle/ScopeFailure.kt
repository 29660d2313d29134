/*
 * Pairs a type string with an optional message, compared by value.
 */
package dev.marrow.modulo.kernel.lifecycle

data class ScopeFailure(
    val type: String,
    val message: String?
)
