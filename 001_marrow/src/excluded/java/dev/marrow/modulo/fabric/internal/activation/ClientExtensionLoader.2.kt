package dev.marrow.modulo.fabric.internal.activation

import dev.marrow.modulo.common.Sha256
import dev.marrow.modulo.fabric.internal.content.SnapshotRetirement
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.OpenOption
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.security.MessageDigest
import java.util.HexFormat
import kotlin.io.path.fileSize
import kotlin.io.path.isRegularFile

private const val SNAPSHOT_BUFFER_BYTES = 64 * 1024

// Copies the source into a fresh file while hashing it, so the returned snapshot holds exactly the verified bytes.
fun verifiedSnapshot(
    sourcePath: Path,
    digest: Sha256,
    expectedBytes: Long,
    what: String,
    temporaryRoot: Path? = null,
): VerifiedSnapshot {
    val source = sourcePath.toAbsolutePath().normalize()
    require(source.isRegularFile(LinkOption.NOFOLLOW_LINKS)) { "$what is not a regular file: $source" }
    require(expectedBytes > 0) { "$what size must be positive" }
    val sourceBytes = source.fileSize()
    require(sourceBytes == expectedBytes) { "$what size $sourceBytes does not match declared size $expectedBytes" }
    val destination = temporaryRoot?.let { root ->
        Files.createTempFile(root, "modulo-verified-snapshot-", ".jar")
    } ?: SnapshotRetirement.createVerifiedSnapshotFile()
    return try {
        val actual = MessageDigest.getInstance("SHA-256")
        var total = 0L
        FileChannel.open(source, setOf<OpenOption>(StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS)).use { input ->
            FileChannel.open(destination, StandardOpenOption.WRITE).use { output ->
                val buffer = ByteBuffer.allocate(SNAPSHOT_BUFFER_BYTES)
                while (true) {
                    // Never negative, since the check below stops the loop once total passes
                    // expectedBytes.
                    val remaining = Math.subtractExact(expectedBytes, total)
                    // Allowing one byte past the declared size lets an oversized source be detected.
                    buffer.limit(if (remaining >= SNAPSHOT_BUFFER_BYTES) SNAPSHOT_BUFFER_BYTES else remaining.toInt() + 1)
                    val read = input.read(buffer)
                    if (read < 0) break
                    if (read == 0) throw IOException("$what snapshot made no progress")
                    total = Math.addExact(total, read.toLong())
                    require(total <= expectedBytes) { "$what exceeds its declared size" }
                    buffer.flip()
                    // Hashing a read-only view leaves the buffer's own position at zero, so the
                    // same bytes are then written to the snapshot.
                    actual.update(buffer.asReadOnlyBuffer())
                    while (buffer.hasRemaining()) {
                        if (output.write(buffer) <= 0) throw IOException("$what snapshot write made no progress")
                    }
                    buffer.clear()
                }
                // Flushes the copy to storage before the snapshot is handed out.
                output.force(true)
            }
        }
        // Catches a source that shrank after its size was checked.
        require(total == expectedBytes) { "$what size $total does not match declared size $expectedBytes" }
        require(MessageDigest.isEqual(HexFormat.of().parseHex(digest.value), actual.digest())) {
            "$what does not match its declared digest"
        }
        VerifiedSnapshot(destination)
    } catch (failure: Throwable) {
        try {
            Files.deleteIfExists(destination)
        } catch (deleteFailure: Throwable) {
            failure.addSuppressed(deleteFailure)
        }
        throw failure
    }
}
