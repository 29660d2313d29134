/*
 * Records whether trust was accepted, with an optional diagnostic.
 */
package dev.marrow.modulo.protocol.internal.configuration

data class TrustResolution(val accepted: Boolean, val diagnostic: String? = null)
