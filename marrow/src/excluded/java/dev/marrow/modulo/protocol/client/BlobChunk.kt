/*
 * Validates one chunk of a declared blob when it is constructed, throwing a ProtocolException
 * whose error code names the failed rule. The blob size, chunk size and index bounds are checked
 * before the chunk's position and exact length within the blob.
 */
package dev.marrow.modulo.protocol.client

import dev.marrow.modulo.protocol.Binary
import dev.marrow.modulo.protocol.Digest
import dev.marrow.modulo.protocol.ProtocolErrorCode
import dev.marrow.modulo.protocol.ProtocolException
import java.util.UUID

/** One chunk of a declared content-addressed blob. */
public data class BlobChunk(
  val offerId: UUID,
  val transferId: UUID,
  val digest: Digest,
  val totalSize: Long,
  val chunkSize: Int,
  val chunkIndex: Long,
  val data: Binary,
) {
  init {
    // Zero is tested before the range check so that an empty blob reports PROFILE_INVALID rather
    // than LIMIT_EXCEEDED.
    if (totalSize == 0L) {
      throw ProtocolException(ProtocolErrorCode.PROFILE_INVALID, "Required blobs cannot be empty")
    }
    if (totalSize !in 0..134_217_728L) {
      throw ProtocolException(ProtocolErrorCode.LIMIT_EXCEEDED, "Client blob size exceeds its bound")
    }
    if (chunkSize !in 1..24_576) {
      throw ProtocolException(ProtocolErrorCode.PROFILE_INVALID, "Client transfer chunk size is outside its bound")
    }
    if (chunkIndex !in 0..0xffff_ffffL) {
      throw ProtocolException(ProtocolErrorCode.BAD_FRAME, "chunkIndex must be a u32")
    }
    if (data.size !in 1..chunkSize) {
      throw ProtocolException(ProtocolErrorCode.LIMIT_EXCEEDED, "Invalid chunk data size")
    }
    val offset = Math.multiplyExact(chunkIndex, chunkSize.toLong())
    if (offset >= totalSize) {
      throw ProtocolException(ProtocolErrorCode.BAD_FRAME, "Chunk index is outside declared blob")
    }
    // Only the final chunk may be short: with totalSize 50_000 and chunkSize 24_576, index 2
    // starts at 49_152 and must hold 848 bytes.
    val expected = minOf(chunkSize.toLong(), totalSize - offset).toInt()
    if (data.size != expected) {
      throw ProtocolException(
        ProtocolErrorCode.BAD_FRAME,
        "Chunk data length ${data.size} does not match expected $expected",
      )
    }
  }
}
