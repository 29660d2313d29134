package dev.marrow.modulo.fabric.internal.activation

import dev.marrow.modulo.common.Sha256
import dev.marrow.modulo.fabric.internal.cache.SliceArchiveValidator
import java.net.URL
import java.net.URLClassLoader
import java.nio.file.Path
import java.util.zip.ZipFile
import dev.marrow.modulo.fabric.internal.content.SnapshotRetirement
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.OpenOption
import java.nio.file.StandardOpenOption
import java.security.MessageDigest
import java.util.HexFormat
import kotlin.io.path.fileSize
import kotlin.io.path.isRegularFile

/**
 * Loads an extension's client slice classes from a verified snapshot of the slice jar.
 *
 * Published libraries can be linked in once; classes and resources within their
 * exported packages are loaded from the library's loader.
 */
class ClientExtensionLoader private constructor(
    val packageId: String,
    loaderName: String,
    private val snapshot: VerifiedSnapshot,
    parent: ClassLoader,
) : URLClassLoader(loaderName, arrayOf(snapshot.path.toUri().toURL()), parent) {

    /** Published library parents; assigned once. */
    @Volatile
    private var libraryLinks: List<LibraryLink> = emptyList()

    /**
     * Kept apart from libraryLinks because an empty list is a valid assignment and can't show
     * whether links were set.
     */
    @Volatile
    private var linked: Boolean = false

    /**
     * A published library wired in as a parent. Class and resource namespaces
     * are tested apart.
     */
    class LibraryLink(
        val loader: ClassLoader,
        exportedPackages: List<String>,
    ) {
        /**
         * The trailing separator stops "a.b" from matching "a.bc.X", while subpackages such as
         * "a.b.c" still match.
         */
        private val classPrefixes = exportedPackages.map { "$it." }
        private val resourcePrefixes = exportedPackages.map { "${it.replace('.', '/')}/" }

        fun coversClass(name: String): Boolean = classPrefixes.any(name::startsWith)

        fun coversResource(name: String): Boolean = resourcePrefixes.any(name::startsWith)
    }

    internal fun linkLibraries(links: List<LibraryLink>) {
        if (linked) {
            error("Library links for $packageId are already set")
        }
        libraryLinks = links
        linked = true
    }

    /**
     * Only reached after parent delegation fails. Covered names go only to the library, because
     * loadClass throws instead of returning null, so the slice jar is never tried.
     */
    override fun findClass(name: String): Class<*> =
        libraryLinks.firstOrNull { it.coversClass(name) }?.loader?.loadClass(name)
            ?: super.findClass(name)

    // `getResource` asks the parent before consulting `findResource`; the
    // library parents are consulted here within their own prefixes, ahead of
    // this loader's own jar.
    override fun findResource(name: String): URL? {
        // A covered resource that the library lacks yields null, not this jar's copy.
        val link = libraryLinks.firstOrNull { it.coversResource(name) }
        return if (link != null) link.loader.getResource(name) else super.findResource(name)
    }

    /**
     * Opens the verified snapshot, not the source jar; the caller closes the ZipFile.
     */
    internal fun openArchive(): ZipFile = ZipFile(snapshot.path.toFile())

    override fun close() {
        // Release this loader's jar handles before the snapshot they read from.
        super.close()
        snapshot.close()
    }

    companion object {
        fun open(
            packageId: String,
            sliceJar: Path,
            digest: Sha256,
            expectedBytes: Long,
            parent: ClassLoader,
        ): ClientExtensionLoader {
            val snapshot =
                verifiedSnapshot(
                    sliceJar,
                    digest,
                    expectedBytes,
                    "Client slice",
                )
            return try {
                // Validate the verified snapshot, the same file the loader
                // reads its classes from.
                SLICE_VALIDATOR.validate(snapshot.path)
                ClientExtensionLoader(packageId, "modulo-client-slice:$packageId", snapshot, parent)
            } catch (failure: Throwable) {
                snapshot.close()
                throw failure
            }
        }

        private val SLICE_VALIDATOR = SliceArchiveValidator()
    }
}

private const val SNAPSHOT_BUFFER_BYTES = 64 * 1024

// Copies the source into a fresh file while hashing it, so the returned snapshot holds exactly the verified bytes.
internal fun verifiedSnapshot(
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
