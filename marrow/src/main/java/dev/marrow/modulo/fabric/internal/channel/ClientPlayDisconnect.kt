/*
 * Functional interface for requesting a disconnect with a text reason.
 */
package dev.marrow.modulo.fabric.internal.channel

internal fun interface ClientPlayDisconnect {
  fun disconnect(reason: String)
}
