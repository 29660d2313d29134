/*
 * Result of a trust decision, made of an accepted flag and a diagnostic string.
 */
package dev.marrow.modulo.fabric.internal.trust

data class TrustOutcome(val accepted: Boolean, val diagnostic: String)
