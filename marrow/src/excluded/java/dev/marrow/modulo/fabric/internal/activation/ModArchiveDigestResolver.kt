/*
 * Attests which installed mod archive defines a named class and reports that archive's content
 * digest. resolve loads the class through the game loader without initializing it and checks that
 * loader defined it. It locates the class's jar from its code source, or failing that from the jar
 * URL of its own class resource. It then matches that jar to a Fabric mod whose only origin path
 * is the same file, and hashes it through the shared digest cache. The production factory wires in
 * the live Fabric loader and a size-capped SHA-256.
 */
package dev.marrow.modulo.fabric.internal.activation

import dev.marrow.modulo.fabric.internal.cache.sha256
import dev.marrow.modulo.fabric.internal.io.resolveOperatorRoot
import net.fabricmc.loader.api.FabricLoader
import net.fabricmc.loader.api.metadata.ModOrigin
import java.io.IOException
import java.net.JarURLConnection
import java.net.URL
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path

/**
 * Fabric-backed [InstalledArchiveDigests]: resolves an owner binary name through
 * the game loader to its defining mod-archive path, hashes each archive at most once
 * per resolver, and returns the archive's content digest or a typed refusal.
 */
internal class ModArchiveDigestResolver(
    private val gameLoader: ClassLoader?,
    private val developmentEnvironment: () -> Boolean,
    private val installedArchive: (Path) -> Path?,
    private val hash: (Path) -> String?,
) : InstalledArchiveDigests {
    /**
     * Read and written only inside the synchronized resolve, so concurrent callers share one cache
     * safely.
     */
    private val digests = HashMap<Path, String?>()

    /**
     * OwnerMissing is returned only when the class cannot be found; every other refusal is
     * Unattestable.
     */
    sealed interface Resolution {
        data class Attested(val digest: String, val archive: Path) : Resolution
        data object DevelopmentSkip : Resolution
        data class OwnerMissing(val reason: String) : Resolution
        data class Unattestable(val reason: String) : Resolution
    }

    @Synchronized
    override fun resolve(ownerBinaryName: String): Resolution {
        // Checked first, so a development run loads no classes and hashes nothing.
        if (developmentEnvironment()) return Resolution.DevelopmentSkip
        val owner = try {
            // Passing false loads the class without running its static initializers.
            Class.forName(ownerBinaryName, false, gameLoader)
        } catch (_: ClassNotFoundException) {
            return Resolution.OwnerMissing("owner $ownerBinaryName is not loadable")
        } catch (failure: LinkageError) {
            return Resolution.Unattestable("owner $ownerBinaryName failed to link: ${failure.message}")
        }
        // A class found by delegating to a parent loader has a different loader and is refused
        // here.
        if (owner.classLoader != gameLoader) {
            return Resolution.Unattestable("owner $ownerBinaryName is not defined by the game loader")
        }
        val definingPath = definingPath(owner)
            ?: return Resolution.Unattestable("owner $ownerBinaryName has no attestable jar code source")
        val archive = installedArchive(definingPath)
            ?: return Resolution.Unattestable("no installed mod archive matches $definingPath")
        // A failed hash is cached as null too, so it is not retried.
        val digest = (if (digests.containsKey(archive)) digests.getValue(archive) else hash(archive).also { digests[archive] = it })
            ?: return Resolution.Unattestable("installed archive $archive could not be hashed")
        return Resolution.Attested(digest, archive)
    }

    private fun definingPath(owner: Class<*>): Path? {
        val codeSource = owner.protectionDomain?.codeSource?.location?.let(::pathOf) ?: resourceJar(owner)
        // Only a regular file ending in .jar, not reached through a symlink, qualifies, so a
        // directory of loose classes is refused.
        return codeSource?.takeIf { Files.isRegularFile(it, LinkOption.NOFOLLOW_LINKS) && it.fileName.toString().endsWith(".jar") }
    }

    private fun resourceJar(owner: Class<*>): Path? {
        // The leading slash makes the lookup absolute rather than relative to the class's package;
        // a nested class a.B$C maps to /a/B$C.class.
        val resource = owner.getResource("/${owner.name.replace('.', '/')}.class") ?: return null
        // Only jar: URLs name an enclosing archive.
        if (resource.protocol != "jar") return null
        val connection = try {
            resource.openConnection() as? JarURLConnection
        } catch (_: IOException) {
            null
        } ?: return null
        // For jar:file:/mods/x.jar!/a/B.class, jarFileURL is file:/mods/x.jar.
        return pathOf(connection.jarFileURL)
    }

    private fun pathOf(location: URL): Path? = try {
        // A malformed URI or a scheme with no installed file system throws, and any such failure
        // becomes null.
        resolveOperatorRoot(Path.of(location.toURI()))
    } catch (_: Exception) {
        null
    }

    companion object {
        /**
         * 512 × 1024 × 1024 = 536,870,912 bytes.
         */
        private const val MAXIMUM_ARCHIVE_BYTES = 512L * 1024L * 1024L

        /** The production resolver over the live Fabric loader and the installed mod set. */
        fun production(gameLoader: ClassLoader?): ModArchiveDigestResolver = ModArchiveDigestResolver(
            gameLoader = gameLoader,
            developmentEnvironment = { FabricLoader.getInstance().isDevelopmentEnvironment },
            installedArchive = Companion::bindInstalledArchive,
            hash = { path -> runCatching { sha256(path, MAXIMUM_ARCHIVE_BYTES).value }.getOrNull() },
        )

        /** Maps a defining path to the single installed archive that IS it, else refuses. */
        internal fun bindInstalledArchive(definingPath: Path): Path? {
            for (container in FabricLoader.getInstance().allMods) {
                val origin = container.origin
                if (origin.kind != ModOrigin.Kind.PATH) continue
                val paths = origin.paths
                // A mod with several origin paths cannot name one archive, so it is skipped.
                if (paths.size != 1) continue
                val candidate = try {
                    resolveOperatorRoot(paths.single())
                } catch (_: Exception) {
                    continue
                }
                // Both sides went through resolveOperatorRoot, and the first matching mod wins.
                if (candidate == definingPath) return candidate
            }
            return null
        }
    }
}
