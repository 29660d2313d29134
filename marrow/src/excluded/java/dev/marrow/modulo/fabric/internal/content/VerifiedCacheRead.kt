package dev.marrow.modulo.fabric.internal.content

import dev.marrow.modulo.common.Sha256
import dev.marrow.modulo.fabric.internal.activation.ContentMounter.ContentStageException

import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.LinkOption
import java.nio.file.OpenOption
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.security.MessageDigest
import java.util.HexFormat

/**
 * Descriptor-held verified reads for shared content-cache files.
 *
 * The file is opened without following links and read through one channel; its size must lie in
 * 1..[MAX_VERIFIED_BYTES] and must not change while it is read, and the bytes must match the pinned
 * SHA-256 digest. Every failure surfaces as a [ContentStageException].
 */
object VerifiedCacheRead {
    /** Largest accepted cache file (16 MiB). */
    const val MAX_VERIFIED_BYTES = 16L * 1024 * 1024

    /**
     * Reads [path] under one open channel and returns its bytes only if their digest matches
     * [expected]; the digest is computed over the same bytes that are returned.
     */
    fun readVerified(path: Path, expected: Sha256, what: String): ByteArray {
        val bytes = try {
            // With NOFOLLOW_LINKS, a link at path is not followed to its target.
            FileChannel.open(
                path,
                setOf<OpenOption>(StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS),
            ).use { channel ->
                try {
                    channel.position(0L)
                } catch (notRegular: IOException) {
                    // Directories and special files open but expose no byte stream; report them
                    // in the stage's own exception instead of a raw IOException.
                    throw ContentStageException("$what is not a regular cache file")
                }
                val size = channel.size()
                // Empty files are rejected. The upper bound also keeps size.toInt() exact: 16 MiB
                // is 16,777,216, well under Int.MAX_VALUE.
                if (size !in 1..MAX_VERIFIED_BYTES) {
                    throw ContentStageException("$what size $size is outside 1..$MAX_VERIFIED_BYTES")
                }
                val bytes = ByteArray(size.toInt())
                val target = ByteBuffer.wrap(bytes)
                while (target.hasRemaining()) {
                    val read = channel.read(target)
                    // End of file before the buffer is full means the file shrank after its size
                    // was read.
                    if (read < 0) {
                        throw ContentStageException("$what changed size while it was read")
                    }
                    // A read that makes no progress is an I/O problem, not a size change.
                    if (read == 0) {
                        throw IOException("$what read made no progress")
                    }
                }
                // One more byte must hit end of file, otherwise the file grew during the read.
                val sentinel = ByteBuffer.allocate(1)
                // A full buffer only proves the file was at least size bytes long. End of file
                // here proves it did not grow.
                when (channel.read(sentinel)) {
                    -1 -> bytes
                    0 -> throw IOException("$what read made no progress")
                    else -> throw ContentStageException("$what changed size while it was read")
                }
            }
        } catch (staged: ContentStageException) {
            // Already qualified with [what]; rethrow unchanged.
            throw staged
        } catch (failed: Exception) {
            // Every other failure, including the no-progress IOExceptions above, is rewrapped with
            // what and the cause's message.
            throw ContentStageException("$what could not be read: ${failed.message}")
        }
        // The digest runs after the channel is closed, over the exact array that is returned.
        // HexFormat gives lowercase hex, so the comparison ignores case.
        val actual = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes))
        if (!actual.equals(expected.value, ignoreCase = true)) {
            throw ContentStageException("$what digest changed after it was pinned: expected ${expected.value}, read $actual")
        }
        return bytes
    }
}
