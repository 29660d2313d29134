/*
 * Derives cache paths under fixed directories and checks that files on disk match an expected size
 * and SHA-256. Objects sit in a fan-out directory named by the first two hex characters of their
 * digest, and partial downloads use the .part and .meta suffixes. Verification takes a no-follow
 * attribute snapshot, hashes the file, then snapshots again, and accepts the file only if both
 * snapshots are equal. Corrupt files are moved to quarantine, deleted, and removed from accounted
 * bytes.
 */
package dev.marrow.modulo.fabric.internal.cache

import dev.marrow.modulo.common.Sha256
import dev.marrow.modulo.kernel.io.AtomicFileReplace
import java.io.IOException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes
import java.util.UUID

internal const val PART_SUFFIX = ".part"

internal const val META_SUFFIX = ".meta"

internal const val TEMP_SUFFIX = ".tmp"

internal fun safeResolve(base: Path, relative: String): Path {
    val resolved = base.resolve(relative).normalize()
    // Normalizing first makes ".." segments count, so a relative path like "../x" resolves outside
    // base and fails here.
    require(resolved.startsWith(base)) { "Cache path escapes its root" }
    return resolved
}

/**
 * For example, a digest beginning "ab12" maps to objects/ab/ab12….
 */
internal fun ContentAddressedCache.objectPath(digest: Sha256): Path =
    safeResolve(objects, "${digest.value.substring(0, 2)}/${digest.value}")

internal fun ContentAddressedCache.partialPath(digest: Sha256): Path =
    safeResolve(partials, "${digest.value}$PART_SUFFIX")

internal fun ContentAddressedCache.partialMetadataPath(digest: Sha256): Path =
    safeResolve(partials, "${digest.value}$META_SUFFIX")

/**
 * Deletes only the first symlink found, starting with root itself, and reports whether a deletion
 * happened. A path that cannot be relativized against root yields false.
 */
internal fun ContentAddressedCache.deleteFirstSymlinkComponent(path: Path): Boolean {
    var cursor = root
    if (Files.isSymbolicLink(cursor)) return Files.deleteIfExists(cursor)
    val relative =
        try {
            root.relativize(path)
        } catch (e: IllegalArgumentException) {
            return false
        }
    for (component in relative) {
        cursor = cursor.resolve(component)
        if (Files.isSymbolicLink(cursor)) return Files.deleteIfExists(cursor)
    }
    return false
}

internal fun ContentAddressedCache.fileIdentity(path: Path, expectedBytes: Long): FileIdentity? =
    try {
        // This throws IllegalArgumentException rather than IOException, so the catch below does
        // not turn a symlink hit into null.
        requireNoSymlinkPath(root, path)
        Files
            .readAttributes(path, BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS)
            .takeIf { it.isRegularFile && it.size() == expectedBytes }
            ?.let(FileIdentity::from)
    } catch (e: IOException) {
        null
    }

internal fun ContentAddressedCache.hashVerifiedIdentity(path: Path, digest: Sha256, expectedBytes: Long): FileIdentity? {
    val before = fileIdentity(path, expectedBytes) ?: return null
    // Bounding the hash by expectedBytes stops reading once the file has grown past its recorded
    // size.
    if (sha256(path, expectedBytes) != digest) return null
    val after = fileIdentity(path, expectedBytes) ?: return null
    // Unequal snapshots mean the file changed during hashing, so the digest may describe different
    // content.
    return after.takeIf { it == before }
}

internal fun ContentAddressedCache.verifyObject(path: Path, digest: Sha256, expectedBytes: Long): Boolean =
    hashVerifiedIdentity(path, digest, expectedBytes) != null

internal fun ContentAddressedCache.quarantineCorrupt(path: Path, digest: Sha256) {
    if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) return
    // The size is read before the move, and non-regular entries count as zero, so they never
    // change the accounted total.
    val bytes = if (Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) Files.size(path) else 0L
    Files.createDirectories(quarantine)
    // The random UUID keeps repeated quarantines of the same digest from colliding.
    val target = quarantine.resolve("${digest.value}.${UUID.randomUUID()}.corrupt")
    try {
        AtomicFileReplace.replace(path, target)
    } finally {
        // The moved copy is always removed; accounting shrinks only when a file was deleted.
        if (Files.deleteIfExists(target) && bytes > 0L) {
            adjustAccountedBytes(-bytes)
        }
    }
}

internal fun touchVerified(path: Path) {
    // Stamps the current time as last-modified, exactly as touch does.
    touch(path)
}
