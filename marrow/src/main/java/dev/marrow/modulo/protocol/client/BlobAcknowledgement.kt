package dev.marrow.modulo.protocol.client

import dev.marrow.modulo.protocol.Binary
import dev.marrow.modulo.protocol.Digest
import java.util.UUID

/** Contiguous progress and a selective bitmap for up to 256 chunks. */
public data class BlobAcknowledgement(
  val offerId: UUID,
  val transferId: UUID,
  val digest: Digest,
  val contiguousChunkCount: Long,
  val selectiveBitmap: Binary,
) {
  init {
    // Range 0..4294967295; a Long is used so that values above the signed Int maximum stay
    // positive.
    require(contiguousChunkCount in 0..0xffff_ffffL) { "contiguousChunkCount must be a u32" }
    // One bit per chunk: 32 bytes cover 256 chunks.
    require(selectiveBitmap.size <= 32) {
      "Selective bitmap may cover at most 256 chunks"
    }
  }
}
