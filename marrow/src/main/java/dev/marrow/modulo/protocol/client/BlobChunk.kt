/*
 * Validates one chunk of a client blob transfer when it is built, so any instance has a positive
 * total size, a chunk size within the protocol bound, a u32 index and a payload whose length
 * matches its place in the blob. Failures throw ProtocolException, whose code separates bad
 * profile values, bad framing and oversized data.
 */
package dev.marrow.modulo.protocol.client

import dev.marrow.modulo.protocol.Binary
import dev.marrow.modulo.protocol.Digest
import dev.marrow.modulo.protocol.ProtocolErrorCode
import dev.marrow.modulo.protocol.ProtocolException
import dev.marrow.modulo.protocol.ProtocolLimits
import java.util.UUID

data class BlobChunk(
    val offerId: UUID, val transferId: UUID, val digest: Digest, val totalSize: Long,
    val chunkSize: Int, val chunkIndex: Long, val data: Binary,
) {
    init {
        if (totalSize == 0L) {
            throw ProtocolException(
                ProtocolErrorCode.PROFILE_INVALID,
                "Required blobs cannot be empty")
        }
        if (totalSize < 0L) {
            throw ProtocolException(ProtocolErrorCode.PROFILE_INVALID, "Client blob size is negative")
        }
        if (chunkSize !in 1..ProtocolLimits.CLIENT_BLOB_CHUNK_BYTES) {
            throw ProtocolException(
                ProtocolErrorCode.PROFILE_INVALID,
                "Client transfer chunk size is outside its bound")
        }
        if (chunkIndex !in 0..0xFFFF_FFFFL) {
            throw ProtocolException(ProtocolErrorCode.BAD_FRAME, "chunkIndex must be a u32")
        }
        if (data.size !in 1..chunkSize) {
            throw ProtocolException(ProtocolErrorCode.LIMIT_EXCEEDED, "Invalid chunk data size")
        }
        val offset = java.lang.Math.multiplyExact(chunkIndex, chunkSize.toLong())
        if (offset >= totalSize) {
            throw ProtocolException(ProtocolErrorCode.BAD_FRAME, "Chunk index is outside declared blob")
        }
        // Every chunk but the last is full; with totalSize 50000 and chunkSize 24576, index 2
        // starts at 49152 and must carry 848 bytes, while index 3 starts at 73728 and is rejected
        // above.
        val expected = minOf(chunkSize.toLong(), totalSize - offset).toInt()
        if (data.size != expected) {
            throw ProtocolException(
                ProtocolErrorCode.BAD_FRAME,
                "Chunk data length ${data.size} does not match expected $expected")
        }
    }
}
