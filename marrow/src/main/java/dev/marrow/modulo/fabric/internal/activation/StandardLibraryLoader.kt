/*
 * A URLClassLoader for one cached library that loads classes from a VerifiedSnapshot's file. open
 * builds the snapshot and validates that archive to get its package names. The snapshot's lifetime
 * is then tied to the loader: closing the loader deletes the snapshot file, and a failure while
 * constructing the loader deletes it at once.
 */
package dev.marrow.modulo.fabric.internal.activation

import dev.marrow.modulo.content.LibraryArchiveValidator
import dev.marrow.modulo.fabric.internal.engine.CachedLibrary
import java.net.URLClassLoader

internal class StandardLibraryLoader private constructor(
    val digestHex: String,
    private val snapshot: VerifiedSnapshot,
    parent: ClassLoader,
    @get:JvmName("getPackages_2")
    val packages: List<String>,
) : URLClassLoader(
    "modulo-library:${digestHex.take(12)}",
    arrayOf(snapshot.path.toUri().toURL()),
    parent,
) {
    /**
     * The snapshot is deleted even if URLClassLoader.close throws.
     */
    override fun close() {
        try {
            super.close()
        } finally {
            snapshot.close()
        }
    }

    companion object {
        fun open(library: CachedLibrary, parent: ClassLoader): StandardLibraryLoader {
            val snapshot = verifiedSnapshot(library.path, library.digest, library.expectedBytes, "Standard library")
            return try {
                StandardLibraryLoader(
                    digestHex = library.digest.value,
                    snapshot = snapshot,
                    parent = parent,
                    packages = LibraryArchiveValidator.validate(snapshot.path)
                        .map { entry -> entry.replace('/', '.') }
                        .sorted(),
                )
            } catch (failure: Throwable) {
                // No loader owns the snapshot yet, so without this a failed validation would leave
                // its file behind.
                snapshot.close()
                throw failure
            }
        }
    }
}
