/*
 * Builds small slice and library jars from the test's own compiled classes and opens them through
 * ClientExtensionLoader and StandardLibraryLoader. The parent loader hides every demo class, so a
 * class the tests load under that package can only come from a jar or a linked library. Each test
 * first calls SnapshotRetirement.initializeVerifiedSnapshotNamespace, then opens a jar together
 * with its SHA-256 digest and size. The loaders are closed through use, and the library loader is
 * closed by hand. Jars that break a rule or a check are refused at open.
 */
package dev.marrow.modulo.fabric.internal.activation

import dev.marrow.modulo.common.Sha256
import dev.marrow.modulo.fabric.internal.cache.InvalidSliceException
import dev.marrow.modulo.fabric.internal.content.SnapshotRetirement
import dev.marrow.modulo.fabric.internal.engine.CachedLibrary
import dev.marrow.modulo.protocol.metadata.SliceConstruction
import dev.marrow.modulo.protocol.metadata.SliceSymbol
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.util.HexFormat
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** A client slice is loaded from a verified snapshot of its archive, in its own class loader. */
class ClientExtensionLoaderTest {
    @TempDir
    lateinit var directory: Path

    /**
     * The manifest names ClaimsSlice as an object-constructed owner with no hooks, dependencies,
     * exports or libraries. Every jar built by this test carries this same manifest.
     */
    private val manifest =
        """{"buildId":"b1","dependencies":[],"exports":[],"libraries":[],"package":"demo:claims",""" +
            """"schema":"dev.marrow.modulo/slice-manifest/v2",""" +
            """"slice":{"construction":"object","hooks":[],"owner":"demo/claims/ClaimsSlice"},"version":"1.0.0"}"""

    /** The test class path, without the slice's own package: the slice must come from its jar. */
    private val parent = object : ClassLoader(ClientExtensionLoaderTest::class.java.classLoader) {
        // Any name starting with "demo." is refused before delegation, so the test class path
        // cannot supply the slice or library classes. All other names go to the test loader as
        // usual.
        override fun loadClass(name: String, resolve: Boolean): Class<*> =
            if (name.startsWith("demo.")) throw ClassNotFoundException(name) else super.loadClass(name, resolve)
    }

    /**
     * Every listed entry, including each extra name, receives the bytes of ClaimsSlice.class. The
     * manifest is always written last, under META-INF/modulo/slice.json.
     */
    private fun jar(name: String, vararg extra: String): Path = directory.resolve(name).also { path ->
        ZipOutputStream(Files.newOutputStream(path)).use { zip ->
            for (entry in listOf("demo/claims/ClaimsSlice.class") + extra) {
                zip.putNextEntry(ZipEntry(entry))
                zip.write(ClientExtensionLoaderTest::class.java.classLoader.getResourceAsStream("demo/claims/ClaimsSlice.class")!!.readAllBytes())
            }
            zip.putNextEntry(ZipEntry("META-INF/modulo/slice.json"))
            zip.write(manifest.encodeToByteArray())
        }
    }

    /**
     * The digest is the lowercase hex of SHA-256 over the whole file, since HexFormat.of() emits
     * lowercase.
     */
    private fun digest(path: Path) = Sha256(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(path))))

    @Test
    fun aVerifiedSliceLoadsItsEntryInItsOwnLoader() {
        SnapshotRetirement.initializeVerifiedSnapshotNamespace()
        val jar = jar("claims.jar")
        ClientExtensionLoader.open("demo:claims", jar, digest(jar), Files.size(jar), parent).use { loader ->
            val manifest = loader.openArchive().use(::readSliceManifest)
            assertEquals(SliceSymbol("demo/claims/ClaimsSlice", SliceConstruction.OBJECT, emptySet()), manifest.slice)
            // Because the parent refuses demo classes, the instance's class can only have been
            // defined by the slice loader itself.
            val slice = ClientSliceBinding(manifest.slice).instantiate(loader)
            assertSame(loader, slice.javaClass.classLoader)
        }
    }

    @Test
    fun aLinkedStandardLibraryServesItsExportedPackage() {
        SnapshotRetirement.initializeVerifiedSnapshotNamespace()
        val libraryJar = directory.resolve("lanterns.jar").also { path ->
            ZipOutputStream(Files.newOutputStream(path)).use { zip ->
                zip.putNextEntry(ZipEntry("demo/lib/Lantern.class"))
                zip.write(ClientExtensionLoaderTest::class.java.classLoader.getResourceAsStream("demo/lib/Lantern.class")!!.readAllBytes())
            }
        }
        // The packages are reported in dotted form ("demo.lib"), unlike the slash form returned by
        // LibraryArchiveValidator.
        val library = StandardLibraryLoader.open(CachedLibrary(libraryJar, digest(libraryJar), null, Files.size(libraryJar)), parent)
        assertEquals(listOf("demo.lib"), library.packages)
        val jar = jar("claims.jar")
        ClientExtensionLoader.open("demo:claims", jar, digest(jar), Files.size(jar), parent).use { loader ->
            assertThrows(ClassNotFoundException::class.java) { loader.loadClass("demo.lib.Lantern") }
            // Only the packages listed in the link are served from the library.
            loader.linkLibraries(listOf(ClientExtensionLoader.LibraryLink(library, library.packages)))
            assertSame(library, loader.loadClass("demo.lib.Lantern").classLoader)
        }
        // The library is closed by hand after the slice loader that linked it has been closed by
        // use.
        library.close()
    }

    @Test
    fun anArchiveThatBreaksARuleOrItsDigestIsRefused() {
        SnapshotRetirement.initializeVerifiedSnapshotNamespace()
        // The extra entry sits at the path of the host's ClientSlice interface, which is enough to
        // refuse the jar.
        val shadowing = jar("shadowing.jar", "dev/marrow/modulo/client/ClientSlice.class")
        assertThrows(InvalidSliceException::class.java) {
            ClientExtensionLoader.open("demo:claims", shadowing, digest(shadowing), Files.size(shadowing), parent)
        }
        val jar = jar("claims.jar")
        assertThrows(IllegalArgumentException::class.java) {
            // The size matches this jar, but the digest belongs to the other file. This mismatch
            // surfaces as IllegalArgumentException, not InvalidSliceException.
            ClientExtensionLoader.open("demo:claims", jar, digest(shadowing), Files.size(jar), parent)
        }
    }
}
