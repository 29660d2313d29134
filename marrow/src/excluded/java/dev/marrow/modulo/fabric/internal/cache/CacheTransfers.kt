/*
 * Extension functions on ContentAddressedCache that manage a download's partial file and its
 * metadata sidecar, and promote a finished partial into the object store. readPartialMetadata
 * either resumes that state or clears it, persistPartialMetadata writes the sidecar through a
 * forced temporary file and an atomic replace, and publish hashes, validates and moves the partial
 * into place. Every deletion goes through deleteTracked and every size change through
 * adjustAccountedBytes, so the cache's byte accounting follows the files on disk. A digest joins
 * knownPartials when its metadata is written and leaves when the partial is discarded or
 * published.
 */
package dev.marrow.modulo.fabric.internal.cache

import dev.marrow.modulo.common.Sha256
import dev.marrow.modulo.fabric.internal.io.AtomicFileReplace
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardOpenOption

/**
 * Upper bound on a sidecar's size, 262,144 bytes; it caps the size check, the read, decoding and
 * encoding alike.
 */
private const val MAX_METADATA_BYTES = 256 * 1024

/**
 * Returns the decoded sidecar for a digest, or null when there is nothing to resume; null cases
 * also remove whichever half of the pair exists, while symlinked or non-regular state is raised as
 * IOException instead of being deleted.
 */
internal fun ContentAddressedCache.readPartialMetadata(
  digest: Sha256,
): PartialMetadata? {
  val metadataPath = partialMetadataPath(this, digest)
  val partialPath = partialPath(this, digest)
  // Metadata without its partial, or a partial without metadata, cannot be resumed, so both are
  // deleted through deleteTracked to keep the accounting right.
  if (
    !Files.exists(metadataPath, LinkOption.NOFOLLOW_LINKS) ||
    !Files.exists(partialPath, LinkOption.NOFOLLOW_LINKS)
  ) {
    deleteTracked(metadataPath)
    deleteTracked(partialPath)
    return null
  }
  requireNoSymlinkPath(root, metadataPath)
  requireNoSymlinkPath(root, partialPath)
  if (
    !Files.isRegularFile(metadataPath, LinkOption.NOFOLLOW_LINKS) ||
    !Files.isRegularFile(partialPath, LinkOption.NOFOLLOW_LINKS)
  ) {
    throw IOException("Partial cache state is not regular")
  }
  // An empty or oversize sidecar is treated as disposable rather than as an error.
  if (Files.size(metadataPath) !in 1..MAX_METADATA_BYTES) {
    discardPartial(digest)
    return null
  }
  // Reading one byte beyond the limit still catches a file that grew after the size check above.
  val bytes =
    Files.newInputStream(metadataPath).use {
      it.readNBytes(MAX_METADATA_BYTES + 1)
    }
  if (bytes.size > MAX_METADATA_BYTES) {
    discardPartial(digest)
    return null
  }
  return try {
    PartialMetadataCodec.decode(
      bytes,
      MAX_METADATA_BYTES,
      maximumObjectBytes,
      24_576,
      1_000_000,
    )
  } catch (_: IOException) {
    // Unreadable metadata is disposable partial state; drop it.
    discardPartial(digest)
    null
  } catch (_: RuntimeException) {
    // Unreadable metadata is disposable partial state; drop it.
    discardPartial(digest)
    null
  }
}

/**
 * Writes the sidecar by filling a sibling .tmp file, forcing it to disk and then atomically
 * replacing the target, so the target is only swapped for a fully written file.
 */
internal fun ContentAddressedCache.persistPartialMetadata(
  digest: Sha256,
  metadata: PartialMetadata,
) {
  // The digest is recorded before any I/O, so it stays in knownPartials even if the write below
  // fails.
  knownPartials.add(digest)
  val bytes = PartialMetadataCodec.encode(metadata, MAX_METADATA_BYTES)
  val target = partialMetadataPath(this, digest)
  // Size of the sidecar being replaced; the charge below is the difference, e.g. 300 new bytes
  // over 120 old adds 180.
  val previousBytes =
    if (Files.isRegularFile(target, LinkOption.NOFOLLOW_LINKS)) {
      Files.size(target)
    } else {
      0L
    }
  Files.createDirectories(target.parent)
  val temporary = target.resolveSibling(target.fileName.toString() + ".tmp")
  // A leftover temporary from an earlier attempt would make CREATE_NEW fail, so it is removed
  // first.
  Files.deleteIfExists(temporary)
  try {
    FileChannel.open(temporary, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE).use {
      channel ->
      val buffer = ByteBuffer.wrap(bytes)
      channel.writeFully(buffer, position = 0L)
      channel.force(true)
    }
    AtomicFileReplace.replace(temporary, target)
    // Charge only after the atomic replace publishes the sidecar.
    adjustAccountedBytes(Math.subtractExact(bytes.size.toLong(), previousBytes))
  } finally {
    // Removes the temporary when the write or the replace fails part way.
    Files.deleteIfExists(temporary)
  }
}

/**
 * Deletes both partial files with accounting and forgets the digest; files already missing are
 * skipped.
 */
internal fun ContentAddressedCache.discardPartial(digest: Sha256) {
  deleteTracked(partialPath(this, digest))
  deleteTracked(partialMetadataPath(this, digest))
  knownPartials.remove(digest)
}

/**
 * Returns whether the path was deleted; only regular files are credited back, by the size read
 * just before deletion, so other entries change no accounting.
 */
internal fun ContentAddressedCache.deleteTracked(path: Path): Boolean {
  if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) return false
  val bytes =
    if (Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) Files.size(path)
    else 0L
  val deleted = Files.deleteIfExists(path)
  if (deleted && bytes > 0L) adjustAccountedBytes(-bytes)
  return deleted
}

/**
 * Promotes a downloaded partial to its object path and reports whether it was newly published or
 * already present. The identity taken after hashing is compared again after validation and after
 * the move, so a change to the file between steps ends in DigestMismatchException.
 */
internal fun ContentAddressedCache.publish(
  digest: Sha256,
  totalBytes: Long,
  part: Path,
  validator: ArtifactValidator,
): CachePublication {
  // A null identity means the content did not match the digest at totalBytes; the partial is
  // dropped before throwing.
  val verifiedPart =
    hashVerifiedIdentity(this, part, digest, totalBytes) ?: run {
      discardPartial(digest)
      throw DigestMismatchException("Digest mismatch for ${digest.value}")
    }
  val beforeValidation = Files.size(part)
  try {
    try {
      // The validator may change the file size; keep the accounting in step.
      validator.validate(part)
    } finally {
      // Runs even when validation throws, e.g. a 1,000-byte file shrunk to 900 is charged -100
      // before the failure propagates.
      val afterValidation = Files.size(part)
      if (afterValidation != beforeValidation) {
        adjustAccountedBytes(Math.subtractExact(afterValidation, beforeValidation))
      }
    }
  } catch (failure: Throwable) {
    try {
      discardPartial(digest)
    } catch (cleanup: Throwable) {
      failure.addSuppressed(cleanup)
    }
    throw failure
  }
  if (fileIdentity(this, part, totalBytes) != verifiedPart) {
    discardPartial(digest)
    throw DigestMismatchException("Validated object changed before publication")
  }
  val destination = objectPath(this, digest)
  Files.createDirectories(destination.parent)
  // An existing object that still verifies wins: the partial is thrown away and the existing
  // file's identity is returned; one that fails verification is quarantined and then overwritten.
  if (Files.exists(destination, LinkOption.NOFOLLOW_LINKS)) {
    if (verifyObject(this, destination, digest, totalBytes)) {
      touchVerified(destination)
      discardPartial(digest)
      return CachePublication(
        destination,
        CachePublicationDisposition.EXISTING,
        fileIdentity(this, destination, totalBytes)
          ?: throw DigestMismatchException("Existing object changed during commit"),
      )
    }
    quarantineCorrupt(this, destination, digest)
  }
  // The sidecar is deleted only after the move, so a failed replace leaves resumable partial state
  // behind.
  AtomicFileReplace.replace(part, destination)
  deleteTracked(partialMetadataPath(this, digest))
  val publishedIdentity = fileIdentity(this, destination, totalBytes)
  // The published file must keep the identity verified before validation; otherwise it is
  // quarantined rather than left in the store.
  if (publishedIdentity == null || publishedIdentity != verifiedPart) {
    quarantineCorrupt(this, destination, digest)
    throw DigestMismatchException("Published object changed during commit")
  }
  // The object is published, so the digest no longer counts as a partial.
  knownPartials.remove(digest)
  touchVerified(destination)
  return CachePublication(
    destination,
    CachePublicationDisposition.PUBLISHED,
    fileIdentity(this, destination, totalBytes)
      ?: throw DigestMismatchException("Published object changed during commit"),
  )
}
