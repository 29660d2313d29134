/*
 * Functional interface that sends one frame as a byte array.
 */
package dev.marrow.modulo.fabric.internal.channel

internal fun interface ClientPlayFrameSink {
  fun send(frame: ByteArray)
}
