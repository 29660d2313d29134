/*
 * Opens the archive once and walks its entries in central-directory order. Each entry's name,
 * uniqueness, declared and compressed sizes, and actual inflated length are checked before the
 * next entry is read. Only the bodies of the slice manifest and the JAR manifest are buffered;
 * every other entry is drained into a null stream. The JAR manifest is parsed inside the loop,
 * while the slice manifest is parsed only after the archive is closed and is known to hold
 * entries. IOExceptions raised while reading the archive are rewrapped as InvalidSliceException.
 */
package dev.marrow.modulo.fabric.internal.cache

import dev.marrow.modulo.protocol.ProtocolException
import dev.marrow.modulo.protocol.metadata.InvalidDescriptorException
import dev.marrow.modulo.protocol.metadata.SliceManifest
import dev.marrow.modulo.protocol.validation.ArchivePaths
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.util.TreeSet
import java.util.jar.Attributes
import java.util.jar.Manifest
import java.util.zip.ZipFile

/**
 * Structural cache preflight for a client slice.
 *
 * Checks for a regular non-empty archive, safe and unique entry paths, no
 * nested JARs or shadows of parent-owned modulo classes, entry sizes that
 * agree with their headers, a single JAR manifest without Class-Path, and a
 * parseable slice manifest.
 */
class SliceArchiveValidator : ArtifactValidator {
    override fun validate(path: Path) {
        val file = path
        if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS))
            throw InvalidSliceException("Client slice is not a regular file")
        val archiveBytes = Files.size(file)
        // The zero-length check runs before the archive is opened. archiveBytes also serves as the
        // upper bound for each entry's compressed size below.
        if (archiveBytes == 0L) throw InvalidSliceException("Client slice archive is empty")
        val names = TreeSet<String>()
        // empty stays true only when ZipFile opens the archive but yields no entries.
        var empty = true
        var clientManifest: ByteArray? = null
        var sawJarManifest = false
        try {
            ZipFile(file.toFile()).use { archive ->
            val entries = archive.entries()
            while (entries.hasMoreElements()) {
                empty = false
                val entry = entries.nextElement()
                val name = entry.name
                validateName(name)
                // The TreeSet rejects only exact repeats; names that differ only in case are both
                // accepted here.
                if (!names.add(name)) throw InvalidSliceException("Duplicate archive entry: $name")
                if (name.endsWith(".jar", ignoreCase = true))
                    throw InvalidSliceException("Nested JARs are forbidden: $name")
                val declared = entry.size
                val compressed = entry.compressedSize
                // ZipEntry reports -1 when a size is unknown, so entries without a declared size
                // are refused. A compressed size larger than the whole file cannot be genuine.
                if (declared < 0L) throw InvalidSliceException("Entry size is missing: $name")
                if (compressed !in 0L..archiveBytes)
                    throw InvalidSliceException("Compressed entry size is outside its bound: $name")
                if (declared > 0L && compressed == 0L)
                    throw InvalidSliceException("Non-empty entry has zero compressed bytes: $name")
                // Each entry is read fully so its real length can be compared with the declared
                // size; only manifest entries are kept in memory.
                val keep = name == SLICE_MANIFEST || name.equals(JAR_MANIFEST, ignoreCase = true)
                // For entries that are not kept, the safe cast yields null. bytes then falls back
                // to an empty array, which is never used as a manifest.
                val bytes = archive.getInputStream(entry).use { input ->
                    val sink = if (keep) ByteArrayOutputStream() else OutputStream.nullOutputStream()
                    if (input.transferTo(sink) != declared)
                        throw InvalidSliceException("Entry length disagrees with its header: $name")
                    (sink as? ByteArrayOutputStream)?.toByteArray()
                } ?: ByteArray(0)
                // The JAR manifest name is matched case-insensitively, so two variants such as
                // META-INF/MANIFEST.MF and meta-inf/manifest.mf count as a duplicate here even
                // though the TreeSet accepted both names.
                if (name.equals(JAR_MANIFEST, ignoreCase = true)) {
                    if (sawJarManifest) throw InvalidSliceException("Duplicate JAR manifest entry")
                    sawJarManifest = true
                    val manifest = Manifest(ByteArrayInputStream(bytes))
                    if (manifest.mainAttributes.containsKey(Attributes.Name.CLASS_PATH))
                        throw InvalidSliceException("JAR manifest Class-Path is forbidden")
                }
                // An exact-case match is required. Only one such entry can exist because duplicate
                // names were refused above.
                if (name == SLICE_MANIFEST) clientManifest = bytes
            }
            }
        } catch (error: InvalidSliceException) {
            // This handler comes before the IOException handler, so a validation failure is never
            // rewrapped as a malformed-archive error.
            throw error
        } catch (error: IOException) {
            throw InvalidSliceException("Malformed client slice archive", error)
        }
        if (empty) throw InvalidSliceException("Client slice archive is empty")
        val manifest = clientManifest
            ?: throw InvalidSliceException("Client slice lacks $SLICE_MANIFEST")
        try {
            SliceManifest.parse(manifest, "client")
        } catch (error: InvalidDescriptorException) {
            throw InvalidSliceException("Invalid client slice manifest: ${error.message}", error)
        }
    }

    private fun validateName(name: String) {
        try {
            ArchivePaths.requireSafeZipEntryName(name)
        } catch (error: ProtocolException) {
            throw InvalidSliceException("Unsafe archive entry path", error)
        }
        // A trailing slash is stripped, so a directory entry named like a class file under
        // dev/marrow/modulo/ is refused too. Any .class path under that prefix counts as
        // shadowing.
        val canonical = if (name.endsWith('/')) name.dropLast(1) else name
        if (canonical.startsWith("dev/marrow/modulo/") && canonical.endsWith(".class"))
            throw InvalidSliceException("Client slice shadows parent-owned modulo class: $name")
    }

    companion object {
        /**
         * Matched case-sensitively, unlike JAR_MANIFEST.
         */
        const val SLICE_MANIFEST = "META-INF/modulo/slice.json"
        private const val JAR_MANIFEST = "META-INF/MANIFEST.MF"
    }
}
