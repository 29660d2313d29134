/*
 * Standalone file helpers for a cache directory: hashing a regular file up to a size bound,
 * positional read and write loops over a FileChannel, symlink checks along a path below a root,
 * and a directory walk capped at an entry count. None of them shares state with another. Bad input
 * fails through require as IllegalArgumentException, and stalled or short channel I/O fails as
 * IOException.
 */
package dev.marrow.modulo.fabric.internal.cache

import dev.marrow.modulo.common.Sha256
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.attribute.FileTime
import java.security.MessageDigest
import java.util.HexFormat
import java.util.stream.Stream

internal fun touch(path: Path) {
    Files.setLastModifiedTime(path, FileTime.fromMillis(System.currentTimeMillis()))
}

/**
 * Streams the file through SHA-256 in 64 KiB reads, keeping an overflow-checked running total. It
 * stops with a failure on the read that pushes the total past maximumBytes, so a 70 KiB file with
 * a 64 KiB bound fails before it is fully read.
 */
internal fun sha256(path: Path, maximumBytes: Long): Sha256 {
    // A symlink fails this check even when its target is a regular file.
    require(Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) { "Digest input is not a regular file" }
    val digest = MessageDigest.getInstance("SHA-256")
    var total = 0L
    Files.newInputStream(path).use { input ->
        val buffer = ByteArray(DEFAULT_BUFFER_BYTES)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) {
                break
            }
            if (read == 0) {
                continue
            }
            total = Math.addExact(total, read.toLong())
            require(total <= maximumBytes) { "Digest input exceeds its bound" }
            digest.update(buffer, 0, read)
        }
    }
    // A file of zero bytes is rejected, so every returned digest covers at least one byte.
    require(total > 0) { "Digest input is empty" }
    return Sha256(HexFormat.of().formatHex(digest.digest()))
}

private const val DEFAULT_BUFFER_BYTES: Int = 64 * 1024

/**
 * FileChannel.write may write only part of the buffer, so this loops. The positional form leaves
 * the channel's own position unchanged, and a write with no progress throws instead of spinning.
 */
internal fun writeFully(channel: FileChannel, buffer: ByteBuffer, position: Long) {
    var offset = position
    while (buffer.hasRemaining()) {
        val written = channel.write(buffer, offset)
        if (written <= 0) {
            throw java.io.IOException("File write made no progress")
        }
        offset = Math.addExact(offset, written.toLong())
    }
}

internal fun readFully(channel: FileChannel, buffer: ByteBuffer, position: Long) {
    var offset = position
    while (buffer.hasRemaining()) {
        val read = channel.read(buffer, offset)
        // End of file before the buffer fills means the stored data is shorter than the caller
        // expects.
        if (read < 0) {
            throw java.io.IOException("Durable chunk is truncated")
        }
        if (read == 0) {
            throw java.io.IOException("File read made no progress")
        }
        offset = Math.addExact(offset, read.toLong())
    }
}

/**
 * Checks root, then each prefix of path below it (root/a, then root/a/b, then root/a/b/c), so a
 * symlink at any level is caught.
 */
internal fun requireNoSymlinkPath(root: Path, path: Path) {
    require(!Files.isSymbolicLink(root)) { "Cache root is a symlink" }
    var cursor = root
    for (component in root.relativize(path)) {
        cursor = cursor.resolve(component)
        require(!Files.isSymbolicLink(cursor)) { "Cache path contains a symlink" }
    }
}

internal fun boundedWalk(root: Path, maximumEntries: Int): Stream<Path> {
    // Takes at most maximumEntries + 1 paths, which counts root itself, so an oversized tree is
    // detected without listing all of it. The walk stream is closed before the list is returned.
    val entries = Files.walk(root).use { paths -> paths.limit(maximumEntries.toLong() + 1).toList() }
    require(entries.size <= maximumEntries) { "Cache entry count exceeds its bound" }
    return entries.stream()
}
