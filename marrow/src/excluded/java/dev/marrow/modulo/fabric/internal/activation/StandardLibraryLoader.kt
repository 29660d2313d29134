/*
 * Loads classes from a verified snapshot of a cached standard library. open takes the snapshot,
 * validates the archive to get its packages as dotted, sorted names, and builds a URL class loader
 * over the snapshot path. Closing the loader closes the snapshot after the class loader itself.
 */
package dev.marrow.modulo.fabric.internal.activation

import dev.marrow.modulo.content.LibraryArchiveValidator
import dev.marrow.modulo.fabric.internal.engine.CachedLibrary
import java.net.URLClassLoader

internal class StandardLibraryLoader private constructor(
    val digestHex: String,
    private val snapshot: VerifiedSnapshot,
    parent: ClassLoader,
    val packages: List<String>,
) : URLClassLoader(
    "modulo-library:${digestHex.take(12)}",
    arrayOf(snapshot.path.toUri().toURL()),
    parent,
) {
    override fun close() {
        super.close()
        snapshot.close()
    }

    companion object {
        fun open(
            library: CachedLibrary,
            parent: ClassLoader,
        ): StandardLibraryLoader {
            val snapshot =
                verifiedSnapshot(library.path, library.digest, library.expectedBytes, "Standard library")
            return try {
                val packages = LibraryArchiveValidator.validate(snapshot.path).map { it.replace('/', '.') }.sorted()
                StandardLibraryLoader(library.digest.value, snapshot, parent, packages)
            } catch (failure: Throwable) {
                snapshot.close()
                throw failure
            }
        }
    }
}
