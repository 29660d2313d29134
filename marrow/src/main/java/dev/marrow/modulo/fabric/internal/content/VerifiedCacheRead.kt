package dev.marrow.modulo.fabric.internal.content

import dev.marrow.modulo.common.Sha256

import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.security.MessageDigest
import java.util.HexFormat

/**
 * Reads a cached file whole and checks its bytes against the expected SHA-256 digest.
 *
 * @param what Names the file in failures.
 */
object VerifiedCacheRead {
  fun readVerified(
    path: Path,
    expected: Sha256,
    what: String,
  ): ByteArray {
    // NOFOLLOW_LINKS keeps a symbolic link from redirecting the read to another file.
    val bytes =
      try {
        FileChannel
          .open(
            path,
            setOf(StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS),
          ).use { channel ->
            try {
              // Any failure to position the channel is reported as the path not being a regular
              // cache file.
              channel.position(0L)
            } catch (e: IOException) {
              throw ContentStageException("$what is not a regular cache file")
            }
            val size = channel.size()
            // An empty file is refused before any digest is taken.
            if (size <= 0L) throw ContentStageException("$what is empty")
            // A size above Int.MAX_VALUE makes toIntExact throw, which surfaces as a "could not be
            // read" failure.
            ByteArray(Math.toIntExact(size)).also { out ->
              val buffer = ByteBuffer.wrap(out)
              while (buffer.hasRemaining()) {
                val read = channel.read(buffer)
                when {
                  // End of file before the measured size means the file shrank.
                  read < 0 -> throw ContentStageException("$what changed size while it was read")
                  // A read that returns zero would otherwise loop forever.
                  read == 0 -> throw IOException("$what read made no progress")
                }
              }
              // The file must end where its measured size says it does.
              val extra = ByteBuffer.allocate(1)
              // One more byte is read: -1 confirms the end of the file, and any byte means the
              // file grew.
              when (channel.read(extra)) {
                -1 -> Unit
                0 -> throw IOException("$what read made no progress")
                else -> throw ContentStageException("$what changed size while it was read")
              }
            }
          }
      } catch (failure: ContentStageException) {
        // Stage failures pass through unchanged so their messages are not wrapped twice.
        throw failure
      } catch (failure: Exception) {
        throw ContentStageException("$what could not be read: ${failure.message}")
      }
    val actual = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes))
    // Case is ignored, so an upper-case pinned digest still matches the lower-case hex from
    // HexFormat.of().
    if (!actual.equals(expected.value, ignoreCase = true)) {
      throw ContentStageException("$what digest changed after it was pinned: expected ${expected.value}, read $actual")
    }
    return bytes
  }
}
