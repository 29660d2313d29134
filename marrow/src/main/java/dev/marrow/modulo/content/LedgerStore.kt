/*
 * Persists a ContentLedger as a UTF-8 file in one directory, encoding and decoding it through
 * LedgerCodec. load returns null when the file is absent; otherwise it reads the file under a size
 * bound and turns a decode failure into an IllegalStateException. store checks the encoding's size
 * and that it decodes again, then writes it to a uniquely named temporary file synced to disk.
 * Next it copies the current ledger to the previous-generation file, atomically moves the
 * temporary over the target and flushes the directory.
 */
package dev.marrow.modulo.content

import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.channels.SeekableByteChannel
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.OpenOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.util.UUID

/**
 * Local persistent ledger storage below one owned content directory.
 *
 * This class only enforces filesystem confinement, a bounded file, and a
 * crash-safe replacement.
 */
class LedgerStore(private val directory: Path) {
    fun load(): ContentLedger? {
        val ledger = directory.resolve(LEDGER_NAME)
        // NOFOLLOW_LINKS makes a dangling or live symlink count as present, so it reaches the
        // regular-file check and fails instead of reading as "no ledger".
        if (!Files.exists(ledger, LinkOption.NOFOLLOW_LINKS)) return null
        check(Files.isRegularFile(ledger, LinkOption.NOFOLLOW_LINKS)) { "Content ledger is not a regular file" }
        val bytes = openLedger(ledger).use { channel -> readBounded(channel) }
        return try {
            // Only IllegalArgumentException from decoding is rewrapped; size and read failures
            // from readBounded propagate as they are.
            LedgerCodec.decode(String(bytes, Charsets.UTF_8))
        } catch (failure: IllegalArgumentException) {
            throw IllegalStateException(
                "This build cannot read the content ledger at $ledger: ${failure.message}. It holds the " +
                    "registry ids already committed to this world, and an id is never reassigned, so it fails " +
                    "closed instead of resetting. Restore a ledger this build writes, or discard $ledger " +
                    "together with the world it belongs to \u2014 deleting it alone remaps every placed modulo block.",
                failure
            )
        }
    }

    fun store(ledger: ContentLedger) {
        Files.createDirectories(directory)
        check(Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS)) { "Content ledger directory is not a directory" }
        val encoded = LedgerCodec.encode(ledger).toByteArray(Charsets.UTF_8)
        require(encoded.size <= MAX_LEDGER_BYTES) { "Encoded content ledger exceeds $MAX_LEDGER_BYTES bytes" }
        // Round-tripping the fresh encoding here means a ledger this code cannot read back throws
        // before any temporary file exists.
        LedgerCodec.decode(String(encoded, Charsets.UTF_8))
        val target = directory.resolve(LEDGER_NAME)
        val temporary = createTemporary(encoded)
        try {
            // Copying the old target before the move leaves the previous file holding the last
            // complete generation; a failed copy is swallowed and does not stop the replacement.
            retainPreviousGeneration(target)
            Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        } finally {
            // After a successful move the temporary is gone, so this only removes it when the copy
            // or move threw.
            Files.deleteIfExists(temporary)
        }
        // Syncing the directory makes the rename itself durable, not just the file contents.
        forceDirectory()
    }

    /**
     * Keeps one complete prior ledger beside the new generation.
     *
     * This predecessor is an operator recovery source, not an automatic
     * fallback that would silently reassign an already committed registry id.
     */
    private fun retainPreviousGeneration(target: Path) {
        if (!Files.isRegularFile(target, LinkOption.NOFOLLOW_LINKS)) return
        runCatching {
            Files.copy(
                target,
                directory.resolve(PREVIOUS_NAME),
                StandardCopyOption.REPLACE_EXISTING,
                LinkOption.NOFOLLOW_LINKS
            )
        }
    }

    /**
     * Best-effort directory flush; any failure to open or sync the directory
     * is ignored.
     */
    private fun forceDirectory() {
        runCatching {
            FileChannel.open(directory, StandardOpenOption.READ).use { channel -> channel.force(true) }
        }
    }

    private fun openLedger(ledger: Path): SeekableByteChannel =
        Files.newByteChannel(ledger, setOf(StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS))

    private fun readBounded(channel: SeekableByteChannel): ByteArray {
        val size = channel.size()
        // A zero-byte file is rejected, and the 4 MiB cap keeps the toInt conversion below from
        // overflowing.
        check(size in 1..MAX_LEDGER_BYTES.toLong()) { "Content ledger size is invalid" }
        val bytes = ByteBuffer.allocate(size.toInt())
        while (bytes.hasRemaining()) {
            // A negative read means end of file was reached before size bytes, e.g. the file
            // shrank after size() was taken.
            check(channel.read(bytes) >= 0) { "Content ledger is truncated" }
        }
        // Any further byte means the file grew past the size read at the start.
        check(channel.read(ByteBuffer.allocate(1)) < 0) { "Content ledger changed while reading" }
        return bytes.array()
    }

    private fun createTemporary(encoded: ByteArray): Path {
        // Each attempt draws a fresh random UUID name; only a name collision retries, up to 64
        // times, and any other failure deletes the partial file and rethrows.
        repeat(TEMPORARY_ATTEMPTS) {
            val temporary = directory.resolve(".$LEDGER_NAME-${UUID.randomUUID()}.tmp")
            try {
                FileChannel.open(
                    temporary,
                    StandardOpenOption.CREATE_NEW,
                    StandardOpenOption.WRITE,
                    LinkOption.NOFOLLOW_LINKS
                ).use { channel ->
                    // A symlink cannot be accepted before its target is tested.
                    check(Files.isRegularFile(temporary, LinkOption.NOFOLLOW_LINKS)) {
                        "Temporary content ledger is not a regular file"
                    }
                    val output = ByteBuffer.wrap(encoded)
                    while (output.hasRemaining()) {
                        // A zero-byte write would otherwise loop forever, so it is treated as a
                        // failure.
                        if (channel.write(output) <= 0) throw IOException("Could not write the content ledger")
                    }
                    // Data is forced to disk before the path is returned, so the later atomic move
                    // never exposes unwritten content.
                    channel.force(true)
                }
                return temporary
            } catch (_: FileAlreadyExistsException) {
            } catch (failure: Exception) {
                runCatching { Files.deleteIfExists(temporary) }
                throw failure
            }
        }
        throw IOException("Could not create a unique temporary content ledger")
    }

    companion object {
        const val LEDGER_NAME = "content-ledger.json"
        const val PREVIOUS_NAME = "$LEDGER_NAME.previous"
        /**
         * 4 * 1024 * 1024 = 4,194,304 bytes, enforced both when storing and when loading.
         */
        const val MAX_LEDGER_BYTES = 4 * 1024 * 1024
        private const val TEMPORARY_ATTEMPTS = 64
    }
}
