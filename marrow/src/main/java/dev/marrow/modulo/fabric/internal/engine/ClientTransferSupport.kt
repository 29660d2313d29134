/*
 * Builds per-chunk transfer acknowledgements and chooses the artifact validator for each received
 * blob kind. The acknowledgement is computed from the session's received-chunk bitmap in the
 * TransferEffect. Each validator turns archive-, codec- or IO-specific failures into
 * InvalidArtifactException, so callers handle a single failure type.
 */
package dev.marrow.modulo.fabric.internal.engine

import dev.marrow.modulo.content.LibraryArchiveException
import dev.marrow.modulo.content.PackArchiveException
import dev.marrow.modulo.content.PackArchiveValidator
import dev.marrow.modulo.content.LibraryArchiveValidator
import dev.marrow.modulo.engine.delta.RegistryDeltaCodec
import dev.marrow.modulo.fabric.internal.cache.ArtifactValidator
import dev.marrow.modulo.fabric.internal.cache.InvalidArtifactException
import dev.marrow.modulo.fabric.internal.cache.SliceArchiveValidator
import dev.marrow.modulo.protocol.Binary
import dev.marrow.modulo.protocol.client.BlobAcknowledgement
import dev.marrow.modulo.protocol.client.SyncBlobEntry
import dev.marrow.modulo.protocol.client.SyncBlobKind
import dev.marrow.modulo.protocol.client.SyncProfileOffer
import dev.marrow.modulo.protocol.internal.configuration.ClientCommand
import java.io.IOException
import java.nio.file.Files

/**
 * One shared instance serves every CLIENT_SLICE entry.
 */
private val SLICE_VALIDATOR = SliceArchiveValidator()

/**
 * Builds the acknowledgement for a written chunk: the contiguous received count plus a bitmap
 * (up to 256 chunks, trailing zero bytes trimmed) of chunks received beyond it.
 */
internal fun acknowledgement(command: ClientCommand.WriteChunk, effect: TransferEffect): BlobAcknowledgement {
    // Bits count from the session's startChunk, so the first clear bit equals the length of the
    // unbroken run of received chunks.
    val receivedFrom = effect.sessionReceived.nextClearBit(0)
    val contiguousReceived =
        minOf(receivedFrom, effect.chunkCount - Math.toIntExact(effect.startChunk))
    // Example: startChunk 0, chunkCount 10 and received bits {0,1,2,5} give contiguousReceived 3
    // and bitmapChunks 7, with one byte allocated.
    val bitmapChunks = minOf(256, effect.chunkCount - Math.toIntExact(effect.startChunk) - contiguousReceived)
    val encoded = ByteArray((bitmapChunks + 7) / 8)
    for (relative in 0 until bitmapChunks) {
        if (effect.sessionReceived.get(contiguousReceived + relative)) {
            // Bits are packed low-bit first, so in the example chunk 5 (relative 2) sets 0x04,
            // giving the bitmap [0x04].
            encoded[relative ushr 3] =
                (encoded[relative ushr 3].toInt() or (1 shl (relative and 7))).toByte()
        }
    }
    // Trailing zero bytes are dropped, so a bitmap with no set bits becomes empty.
    val bitmap = encoded.copyOf(encoded.indexOfLast { it != 0.toByte() } + 1)

    return BlobAcknowledgement(
        offerId = command.chunk.offerId,
        transferId = command.chunk.transferId,
        digest = command.chunk.digest,
        contiguousChunkCount = contiguousReceived.toLong(),
        selectiveBitmap = Binary.copyOf(bitmap),
    )
}

/**
 * Every kind except RELEASE counts as pinned.
 */
internal fun pinnedKind(kind: SyncBlobKind): Boolean = when (kind) {
    SyncBlobKind.CLIENT_SLICE,
    SyncBlobKind.ASSET,
    SyncBlobKind.REGISTRY_DELTA,
    SyncBlobKind.LIBRARY -> true
    SyncBlobKind.RELEASE -> false
}

internal fun validator(entry: SyncBlobEntry, offer: SyncProfileOffer?): ArtifactValidator = when (entry.kind) {
    SyncBlobKind.CLIENT_SLICE -> SLICE_VALIDATOR
    // A null packageIndex becomes -1, so it fails the same way as an out-of-range index; the
    // package found is only checked, not used.
    SyncBlobKind.ASSET -> ArtifactValidator { path ->
        offer
            ?.packages
            ?.getOrNull(entry.packageIndex ?: -1)
            ?: throw InvalidArtifactException(
                "A synthetic pack arrived without an offer package context",
            )
        Files.newInputStream(path).use { input ->
            try {
                // Any IOException from opening or reading the stream is also reported as a
                // malformed archive.
                PackArchiveValidator.validate(input)
            } catch (failure: PackArchiveException) {
                throw InvalidArtifactException(
                    failure.message ?: "Synthetic pack archive is invalid",
                    failure,
                )
            } catch (failure: IOException) {
                throw InvalidArtifactException("Malformed synthetic pack archive", failure)
            }
        }
    }
    SyncBlobKind.REGISTRY_DELTA -> ArtifactValidator { path ->
        val bytes = Files.readAllBytes(path)
        try {
            // The decoded delta is discarded; only whether decoding succeeds matters.
            RegistryDeltaCodec.decode(bytes)
        } catch (failure: IllegalArgumentException) {
            throw InvalidArtifactException(failure.message ?: "Registry delta is invalid", failure)
        }
    }
    SyncBlobKind.LIBRARY -> ArtifactValidator { path ->
        try {
            LibraryArchiveValidator.validate(path)
        } catch (failure: LibraryArchiveException) {
            throw InvalidArtifactException(
                failure.message ?: "Standard library archive is invalid",
                failure,
            )
        }
    }
    // RELEASE blobs are accepted without any content check.
    SyncBlobKind.RELEASE -> ArtifactValidator { }
}
