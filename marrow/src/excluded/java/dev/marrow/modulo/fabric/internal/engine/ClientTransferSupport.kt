/*
 * Builds chunk acknowledgements for incoming blob transfers and chooses how each blob kind is
 * checked once it arrives. acknowledgement reads the session's received bit set to get a
 * contiguous prefix, then encodes a bitmap of later chunks after it. pinnedKind and validator both
 * switch over SyncBlobKind with no else branch, so any new kind must be handled in both. Every
 * validator signals rejection by throwing InvalidArtifactException, wrapping library-specific
 * failures.
 */
package dev.marrow.modulo.fabric.internal.engine

import dev.marrow.modulo.content.LibraryArchiveException
import dev.marrow.modulo.content.LibraryArchiveValidator
import dev.marrow.modulo.content.PackArchiveException
import dev.marrow.modulo.content.PackArchiveValidator
import dev.marrow.modulo.content.RegistryDeltaCodec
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

private val SLICE_VALIDATOR = SliceArchiveValidator()

internal fun acknowledgement(
    command: ClientCommand.WriteChunk,
    effect: TransferEffect,
): BlobAcknowledgement {
    // base is the first missing chunk relative to the session, capped at the chunks left from
    // startChunk. For example, chunkCount 10, startChunk 4 and bits 0..2 set give min(3, 6) = 3.
    // Math.toIntExact throws ArithmeticException if startChunk leaves Int range.
    val base = minOf(
        effect.sessionReceived.nextClearBit(0),
        effect.chunkCount - Math.toIntExact(effect.startChunk),
    )
    val remaining = effect.chunkCount - Math.toIntExact(effect.startChunk) - base
    // The bitmap covers at most 256 chunks past base, so it is at most 32 bytes; remaining 3 needs
    // one byte.
    val selective = remaining.coerceAtMost(256)
    val bitmap = ByteArray((selective + 7) / 8)
    for (relative in 0 until selective) {
        if (effect.sessionReceived[base + relative]) {
            // Bit relative goes in byte relative/8 at position relative%8, lowest bit first;
            // relative 9 sets bit 1 of byte 1.
            bitmap[relative ushr 3] =
                (bitmap[relative ushr 3].toInt() or (1 shl (relative and 7))).toByte()
        }
    }
    // Trailing zero bytes are dropped; with no set bit indexOfLast gives -1, so the bitmap becomes
    // empty.
    val trimmed = bitmap.indexOfLast { it != 0.toByte() }.let { bitmap.copyOf(it + 1) }
    return BlobAcknowledgement(
        offerId = command.chunk.offerId,
        transferId = command.chunk.transferId,
        chunkDigest = command.chunk.digest,
        contiguousChunkCount = base,
        receivedBitmap = Binary.copyOf(trimmed),
    )
}

/**
 * Every kind except RELEASE counts as pinned.
 */
internal fun pinnedKind(kind: SyncBlobKind): Boolean =
    when (kind) {
        SyncBlobKind.CLIENT_SLICE,
        SyncBlobKind.ASSET,
        SyncBlobKind.REGISTRY_DELTA,
        SyncBlobKind.LIBRARY -> true
        SyncBlobKind.RELEASE -> false
    }

internal fun validator(
    entry: SyncBlobEntry,
    offer: SyncProfileOffer?,
): ArtifactValidator =
    when (entry.kind) {
        SyncBlobKind.CLIENT_SLICE -> SLICE_VALIDATOR
        SyncBlobKind.LIBRARY -> ArtifactValidator { artifact ->
            try {
                LibraryArchiveValidator.validate(artifact)
            } catch (failure: LibraryArchiveException) {
                throw InvalidArtifactException(failure.message ?: "Standard library archive is invalid", failure)
            }
        }
        SyncBlobKind.ASSET -> ArtifactValidator { artifact ->
            if (offer == null || offer.packages?.getOrNull(entry.packageIndex ?: -1) == null) {
                throw InvalidArtifactException("A synthetic pack arrived without an offer package context")
            }
            // use closes the stream even when validation throws.
            Files.newInputStream(artifact).use { input ->
                try {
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
        SyncBlobKind.REGISTRY_DELTA -> ArtifactValidator { artifact ->
            val size = Files.size(artifact)
            // Size is checked before readAllBytes, so a delta over 4 MiB is rejected without
            // loading it.
            if (size > 4_194_304L) {
                throw InvalidArtifactException(
                    "Registry delta exceeds 4194304 bytes",
                )
            }
            val bytes = Files.readAllBytes(artifact)
            try {
                // The decoded value is discarded; only a thrown IllegalArgumentException marks the
                // delta invalid.
                RegistryDeltaCodec.decode(bytes)
            } catch (failure: IllegalArgumentException) {
                throw InvalidArtifactException(failure.message ?: "Registry delta is invalid", failure)
            }
        }
        // Release artifacts are accepted without validation.
        SyncBlobKind.RELEASE -> ArtifactValidator {}
    }
