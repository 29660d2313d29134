/*
 * Carries one part of a channel message split into chunkCount pieces, and rejects out-of-range
 * values at construction with IllegalArgumentException.
 */
package dev.marrow.modulo.protocol.client

import dev.marrow.modulo.protocol.Binary
import dev.marrow.modulo.protocol.NamespacedId

public data class ChannelMessagePart(
  val channel: NamespacedId,
  val schemaVersion: Int,
  val messageId: Long,
  val chunkIndex: Int,
  val chunkCount: Int,
  val body: Binary,
) {
  init {
    require(schemaVersion in 0..0xffff) { "schemaVersion must be a u16" }
    require(chunkCount in 1..0xffff) { "chunkCount must be a positive u16" }
    // This is checked after chunkCount, so indexes run from 0 to chunkCount - 1; with chunkCount
    // 3, index 3 fails.
    require(chunkIndex in 0 until chunkCount) { "chunkIndex must be below chunkCount" }
  }
}
