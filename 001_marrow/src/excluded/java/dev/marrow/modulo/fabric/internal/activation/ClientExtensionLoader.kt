package dev.marrow.modulo.fabric.internal.activation

import dev.marrow.modulo.common.Sha256
import dev.marrow.modulo.fabric.internal.cache.SliceArchiveValidator
import java.net.URL
import java.net.URLClassLoader
import java.nio.file.Path
import java.util.zip.ZipFile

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
