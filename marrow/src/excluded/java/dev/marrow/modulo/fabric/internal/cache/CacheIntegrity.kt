/*
 * Builds cache paths that must stay under their base directories and checks on-disk objects
 * without following symbolic links. Objects are sharded into subdirectories by the digest's first
 * two characters, while partial data and its metadata sit flat under partials. Verification reads
 * a file identity, hashes the file, then reads the identity again and accepts only an unchanged
 * match. Corrupt files are moved to a uniquely named quarantine target and deleted there, which
 * lowers the accounted byte total.
 */
package dev.marrow.modulo.fabric.internal.cache

import dev.marrow.modulo.common.Sha256
import dev.marrow.modulo.fabric.internal.io.AtomicFileReplace
import java.io.IOException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes
import java.util.UUID

/**
 * Resolves [relative] below [base], rejecting absolute paths and `.` / `..` escapes
 * that would leave [base].
 */
internal fun safeResolve(base: Path, relative: String): Path {
    // Normalizing before the check collapses `..`: base /c with relative ../x gives /x, which
    // fails startsWith. Path.startsWith compares whole components, so /c2 does not count as being
    // under /c.
    val resolved = base.resolve(relative).normalize()
    require(resolved.startsWith(base)) { "Cache path escapes its root" }
    return resolved
}

internal const val PART_SUFFIX = ".part"

internal const val META_SUFFIX = ".meta"

internal const val TEMP_SUFFIX = ".tmp"

/**
 * The value ab12… maps to objects/ab/ab12…; a digest value shorter than two characters throws
 * here.
 */
internal fun ContentAddressedCache.objectPath(digest: Sha256): Path =
    safeResolve(objects, "${digest.value.substring(0, 2)}/${digest.value}")

internal fun ContentAddressedCache.partialPath(digest: Sha256): Path =
    safeResolve(partials, "${digest.value}$PART_SUFFIX")

internal fun ContentAddressedCache.partialMetadataPath(digest: Sha256): Path =
    safeResolve(partials, "${digest.value}$META_SUFFIX")

/**
 * Walks from root toward path, deletes only the first symbolic link it meets and returns whether
 * it was removed; a path that cannot be relativized against root, or one with no links, gives
 * false.
 */
internal fun ContentAddressedCache.deleteFirstSymlinkComponent(path: Path): Boolean {
    if (Files.isSymbolicLink(root)) return Files.deleteIfExists(root)
    val relative = try {
        root.relativize(path)
    } catch (_: IllegalArgumentException) {
        return false
    }
    var cursor = root
    for (component in relative) {
        cursor = cursor.resolve(component)
        if (Files.isSymbolicLink(cursor)) return Files.deleteIfExists(cursor)
    }
    return false
}

/**
 * Null when the path is not a regular file of exactly expectedBytes (read without following links)
 * or when any IOException occurs.
 */
internal fun ContentAddressedCache.fileIdentity(path: Path, expectedBytes: Long): FileIdentity? = try {
    requireNoSymlinkPath(root, path)
    val attributes = Files.readAttributes(path, BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS)
        .takeIf { it.isRegularFile && it.size() == expectedBytes }
    attributes?.let(FileIdentity::from)
} catch (_: IOException) {
    null
}

internal fun ContentAddressedCache.hashVerifiedIdentity(path: Path, digest: Sha256, expectedBytes: Long): FileIdentity? {
    // The identity is taken before and after hashing, so a file whose identity differs after the
    // read is rejected even when its hash matched.
    val before = fileIdentity(path, expectedBytes) ?: return null
    if (sha256(path, maximumObjectBytes) != digest) return null
    val after = fileIdentity(path, expectedBytes) ?: return null
    return after.takeIf { it == before }
}

internal fun ContentAddressedCache.verifyObject(path: Path, digest: Sha256, expectedBytes: Long): Boolean =
    hashVerifiedIdentity(path, digest, expectedBytes) != null

internal fun ContentAddressedCache.quarantineCorrupt(path: Path, digest: Sha256) {
    if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) return
    val bytes = if (Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) Files.size(path) else 0L
    Files.createDirectories(quarantine)
    val target = quarantine.resolve("${digest.value}.${UUID.randomUUID()}.corrupt")
    try {
        AtomicFileReplace.replace(path, target)
    } finally {
        // Runs even if the move throws; the byte total drops only when the quarantined file
        // existed and was deleted, and a non-regular file counts as zero.
        if (Files.deleteIfExists(target) && bytes > 0) adjustAccountedBytes(-bytes)
    }
}

/** Marks an already verified object as recently used without rereading it. */
internal fun touchVerified(path: Path) {
    touch(path)
}
