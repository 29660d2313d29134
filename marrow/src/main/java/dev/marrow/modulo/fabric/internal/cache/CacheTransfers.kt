/*
 * Manages a download's partial state in a ContentAddressedCache and promotes a finished part file
 * into the object store. A partial is a part file plus a sidecar metadata file.
 * readPartialMetadata loads the sidecar, and persistPartialMetadata rewrites it through a
 * temporary file and an atomic replace. discardPartial removes both files and forgets the digest.
 * Deletions and writes go through deleteTracked and adjustAccountedBytes so the cache's byte
 * accounting follows each size change. publish hashes the part, runs the validator, rechecks the
 * file identity, then either moves the part to objectPath or reuses an existing verified object.
 */
package dev.marrow.modulo.fabric.internal.cache

import dev.marrow.modulo.common.Sha256
import dev.marrow.modulo.kernel.io.AtomicFileReplace
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardOpenOption

internal fun ContentAddressedCache.readPartialMetadata(digest: Sha256): PartialMetadata? {
    val metadataPath = partialMetadataPath(digest)
    val partPath = partialPath(digest)
    if (!Files.exists(metadataPath, LinkOption.NOFOLLOW_LINKS) ||
        !Files.exists(partPath, LinkOption.NOFOLLOW_LINKS)
    ) {
        // A partial is only usable when both halves are present; drop any orphan.
        deleteTracked(metadataPath)
        deleteTracked(partPath)
        return null
    }
    requireNoSymlinkPath(root, metadataPath)
    requireNoSymlinkPath(root, partPath)
    // A file that is present but not regular, such as a directory, throws here instead of being
    // discarded like a missing half.
    if (!Files.isRegularFile(metadataPath, LinkOption.NOFOLLOW_LINKS) ||
        !Files.isRegularFile(partPath, LinkOption.NOFOLLOW_LINKS)
    ) {
        throw IOException("Partial cache state is not regular")
    }
    // The codec reports bad content as an IOException or as a RuntimeException such as
    // IllegalArgumentException or NumberFormatException; either way the whole partial is discarded
    // and null returned. The codec rejects chunk sizes above 24576.
    return try {
        PartialMetadataCodec.decode(Files.readAllBytes(metadataPath), 24576)
    } catch (_: IOException) {
        discardPartial(digest)
        null
    } catch (_: RuntimeException) {
        discardPartial(digest)
        null
    }
}

internal fun ContentAddressedCache.persistPartialMetadata(
    digest: Sha256,
    metadata: PartialMetadata,
) {
    // The digest is registered before any file I/O, so it stays tracked even if the write below
    // fails.
    knownPartials += digest
    val bytes = PartialMetadataCodec.encode(metadata)
    val target = partialMetadataPath(digest)
    // The adjustment is the net change against the old sidecar, or against 0 when none exists;
    // rewriting a 120-byte file with 130 bytes adds 10.
    val previous = if (Files.isRegularFile(target, LinkOption.NOFOLLOW_LINKS)) Files.size(target) else 0L
    Files.createDirectories(target.parent)
    val temporary = target.resolveSibling("${target.fileName}.tmp")
    // CREATE_NEW fails if the file already exists, so a temporary left by an earlier interrupted
    // write is removed first.
    Files.deleteIfExists(temporary)
    try {
        FileChannel.open(
            temporary,
            StandardOpenOption.CREATE_NEW,
            StandardOpenOption.WRITE,
        ).use { channel ->
            val buffer = ByteBuffer.wrap(bytes)
            writeFully(channel, buffer, 0L)
            // force(true) flushes both data and file metadata to storage before the replace makes
            // the new content visible at the target.
            channel.force(true)
        }
        AtomicFileReplace.replace(temporary, target)
        // Accounting changes only after the replace succeeds; subtractExact throws on overflow
        // instead of wrapping.
        adjustAccountedBytes(Math.subtractExact(bytes.size.toLong(), previous))
    } finally {
        // deleteIfExists tolerates an absent file, so this cleanup runs harmlessly after success
        // and removes the temporary when the write or replace throws.
        Files.deleteIfExists(temporary)
    }
}

internal fun ContentAddressedCache.discardPartial(digest: Sha256) {
    deleteTracked(partialPath(digest))
    deleteTracked(partialMetadataPath(digest))
    knownPartials.remove(digest)
}

/**
 * Returns false when nothing exists at the path, without following symlinks. Only a regular file's
 * size is subtracted, and only when this call actually deleted it; a symlink or an empty file is
 * removed with no adjustment.
 */
internal fun ContentAddressedCache.deleteTracked(path: Path): Boolean {
    if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) return false
    val size = if (Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) Files.size(path) else 0L
    val deleted = Files.deleteIfExists(path)
    if (deleted && size > 0L) adjustAccountedBytes(-size)
    return deleted
}

internal fun ContentAddressedCache.publish(
    digest: Sha256,
    totalBytes: Long,
    part: Path,
    validator: ArtifactValidator,
): CachePublication {
    // A null result means the hash did not match, so the partial is removed before the exception
    // is thrown.
    val verified = hashVerifiedIdentity(part, digest, totalBytes) ?: run {
        discardPartial(digest)
        throw DigestMismatchException("Digest mismatch for ${digest.value}")
    }
    val validationBytes = Files.size(part)
    try {
        try {
            validator.validate(part)
        } finally {
            // The validator may change the part's size. This finally applies the difference
            // whether validation passes or throws; for example, 1000 bytes growing to 1200 adds
            // 200.
            val afterValidation = Files.size(part)
            if (afterValidation != validationBytes) {
                adjustAccountedBytes(Math.subtractExact(afterValidation, validationBytes))
            }
        }
    } catch (failure: Throwable) {
        // Any Throwable from validation discards the partial. A failure during cleanup is attached
        // as suppressed, so the original failure is the one rethrown.
        try {
            discardPartial(digest)
        } catch (cleanup: Throwable) {
            failure.addSuppressed(cleanup)
        }
        throw failure
    }
    // The identity captured during hashing is compared again after validation, so content changed
    // in the meantime is rejected rather than published.
    if (fileIdentity(part, totalBytes) != verified) {
        discardPartial(digest)
        throw DigestMismatchException("Validated object changed before publication")
    }
    val destination = objectPath(digest)
    Files.createDirectories(destination.parent)
    // An existing object that verifies is reused: it is touched, the redundant partial is dropped
    // and EXISTING is returned. One that fails verification is quarantined and then overwritten by
    // the replace below.
    if (Files.exists(destination, LinkOption.NOFOLLOW_LINKS)) {
        if (verifyObject(destination, digest, totalBytes)) {
            touchVerified(destination)
            discardPartial(digest)
            return CachePublication(
                destination,
                CachePublicationDisposition.EXISTING,
                fileIdentity(destination, totalBytes) ?: throw DigestMismatchException("Existing object changed during commit"),
            )
        }
        quarantineCorrupt(destination, digest)
    }

    AtomicFileReplace.replace(part, destination)
    deleteTracked(partialMetadataPath(digest))
    // knownPartials is cleared only after the published file matches the hashed identity; on a
    // mismatch the object is quarantined and the digest stays registered.
    if (fileIdentity(destination, totalBytes) != verified) {
        quarantineCorrupt(destination, digest)
        throw DigestMismatchException("Published object changed during commit")
    }
    knownPartials.remove(digest)
    touchVerified(destination)
    return CachePublication(
        destination,
        CachePublicationDisposition.PUBLISHED,
        fileIdentity(destination, totalBytes) ?: throw DigestMismatchException("Published object changed during commit"),
    )
}
