/*
 * Provides low-level file helpers for the cache: stamping a file's modification time, hashing a
 * file under a size bound, looping positional channel reads and writes until a buffer is drained,
 * and checking that no component under a root is a symlink. The read and write loops track their
 * own offset instead of the channel position.
 */
package dev.marrow.modulo.fabric.internal.cache

import dev.marrow.modulo.common.Sha256
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.attribute.FileTime
import java.security.MessageDigest
import java.util.HexFormat

internal fun touch(path: Path) {
    Files.setLastModifiedTime(path, FileTime.fromMillis(System.currentTimeMillis()))
}

/**
 * Hashes in 64 KiB reads and counts bytes as they arrive, so an oversized file fails after at most
 * one buffer past maximumBytes. A file that is not a regular file or is empty is rejected with
 * IllegalArgumentException.
 */
internal fun sha256(path: Path, maximumBytes: Long): Sha256 {
    require(Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) { "Digest input is not a regular file" }
    val digest = MessageDigest.getInstance("SHA-256")
    var total = 0L
    Files.newInputStream(path).use { input ->
        val buffer = ByteArray(65536)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            if (read == 0) continue
            total = Math.addExact(total, read.toLong())
            require(total <= maximumBytes) { "Digest input exceeds its bound" }
            digest.update(buffer, 0, read)
        }
    }
    require(total > 0L) { "Digest input is empty" }
    val hex = HexFormat.of().formatHex(digest.digest())
    return Sha256(hex)
}

internal fun writeFully(channel: FileChannel, buffer: ByteBuffer, position: Long) {
    var offset = position
    while (buffer.hasRemaining()) {
        val written = channel.write(buffer, offset)
        // A zero or negative count would leave the buffer unchanged forever, so it aborts instead
        // of spinning.
        if (written <= 0) throw IOException("File write made no progress")
        offset = Math.addExact(offset, written.toLong())
    }
}

internal fun readFully(channel: FileChannel, buffer: ByteBuffer, position: Long) {
    var offset = position
    while (buffer.hasRemaining()) {
        val read = channel.read(buffer, offset)
        // End of file before the buffer fills means the file is shorter than position plus the
        // buffer's remaining bytes.
        if (read < 0) throw IOException("Durable chunk is truncated")
        if (read == 0) throw IOException("File read made no progress")
        offset = Math.addExact(offset, read.toLong())
    }
}

/**
 * Checks the root and then each component of path below it. Components that do not exist report
 * false from isSymbolicLink, so a missing path passes.
 */
internal fun requireNoSymlinkPath(root: Path, path: Path) {
    require(!Files.isSymbolicLink(root)) { "Cache root is a symlink" }
    var cursor = root
    for (component in root.relativize(path)) {
        cursor = cursor.resolve(component)
        require(!Files.isSymbolicLink(cursor)) { "Cache path contains a symlink" }
    }
}
