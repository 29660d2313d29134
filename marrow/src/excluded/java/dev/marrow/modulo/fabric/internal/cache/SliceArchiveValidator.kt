/*
 * Checks a slice archive on disk and throws InvalidSliceException at the first rule it breaks. It
 * checks the file itself, then walks each zip entry once, checking its name, header sizes,
 * compression ratio and running expanded total before reading its bytes. It keeps the bytes of the
 * slice manifest and parses the standard JAR manifest in place. After the walk it requires at
 * least one entry and a slice manifest that SliceManifest.parse accepts.
 */
package dev.marrow.modulo.fabric.internal.cache

import dev.marrow.modulo.fabric.internal.activation.InvalidSliceManifestException
import dev.marrow.modulo.fabric.internal.activation.SliceManifest
import dev.marrow.modulo.protocol.ProtocolException
import dev.marrow.modulo.protocol.validation.ArchivePaths
import java.io.IOException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.util.TreeSet
import java.util.jar.Attributes
import java.util.jar.Manifest
import java.util.zip.ZipFile

/**
 * Validates slice JAR structure and the presence of a strict slice
 * manifest without loading or executing any archive class.
 */
class SliceArchiveValidator @JvmOverloads constructor(
    private val maximumEntries: Int = 4_096,
    private val maximumEntryBytes: Long = 16L * 1024L * 1024L,
    private val maximumExpandedBytes: Long = 64L * 1024L * 1024L,
    private val maximumCompressionRatio: Long = 100L,
    private val maximumArchiveBytes: Long = 64L * 1024L * 1024L,
) : ArtifactValidator {
    init {
        require(maximumEntries in 1..0x10000)
        // The upper bound keeps Math.toIntExact(maximumEntryBytes) + 1 within Int, so the read
        // bound used for each entry cannot overflow.
        require(maximumEntryBytes in 1..Int.MAX_VALUE - 1L)
        require(maximumExpandedBytes >= maximumEntryBytes)
        require(maximumCompressionRatio in 1..10_000)
        require(maximumArchiveBytes in 1..512L * 1024L * 1024L)
    }

    override fun validate(path: Path) {
        // NOFOLLOW_LINKS makes a symbolic link fail this check even when its target is a regular
        // file.
        if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) {
            throw InvalidSliceException("Client slice is not a regular file")
        }
        val archiveBytes = Files.size(path)
        if (archiveBytes !in 1..maximumArchiveBytes) {
            throw InvalidSliceException("Client slice archive size is outside its bound")
        }
        // The set is only used to spot repeated entry names, which are compared case-sensitively.
        val names = TreeSet<String>()
        var expandedBytes = 0L
        var entryCount = 0
        var slice: ByteArray? = null
        var sawJarManifest = false
        try {
            ZipFile(path.toFile()).use { zip ->
                val entries = zip.entries()
                while (entries.hasMoreElements()) {
                    val entry = entries.nextElement()
                    // The count rises before any other check, so an archive is rejected at entry
                    // maximumEntries + 1 without reading that entry.
                    entryCount++
                    if (entryCount > maximumEntries) {
                        throw InvalidSliceException("Archive entry count exceeds $maximumEntries")
                    }
                    val name = entry.name
                    validateName(name)
                    if (!names.add(name)) throw InvalidSliceException("Duplicate archive entry: $name")
                    if (name.endsWith(".jar", ignoreCase = true)) {
                        throw InvalidSliceException("Nested JARs are forbidden: $name")
                    }
                    val size = entry.size
                    val compressed = entry.compressedSize
                    // ZipEntry reports -1 for an unknown size, which falls outside this range and
                    // is rejected.
                    if (size !in 0..maximumEntryBytes) {
                        throw InvalidSliceException("Entry size is outside its bound: $name")
                    }
                    if (compressed !in 0..archiveBytes) {
                        throw InvalidSliceException(
                            "Compressed entry size is outside its bound: $name"
                        )
                    }
                    if (size > 0L && compressed == 0L) {
                        throw InvalidSliceException("Non-empty entry has zero compressed bytes: $name")
                    }
                    // This is a rounded-up division: with a ratio of 100, an entry of 1000 bytes
                    // needs at least 1 + 999 / 100 = 10 compressed bytes, so 9 fails.
                    val minimumCompressed = if (size == 0L) 0L else 1L + (size - 1L) / maximumCompressionRatio
                    if (compressed > 0L && compressed < minimumCompressed) {
                        throw InvalidSliceException("Entry compression ratio exceeds its bound: $name")
                    }
                    expandedBytes = Math.addExact(expandedBytes, size)
                    if (expandedBytes > maximumExpandedBytes) {
                        throw InvalidSliceException("Archive expanded bytes exceed their bound")
                    }
                    // Reading one byte past the bound means an entry longer than maximumEntryBytes
                    // shows up as too long instead of being cut off at the limit.
                    val bytes = zip.getInputStream(entry).use { input ->
                        input.readNBytes(Math.toIntExact(maximumEntryBytes) + 1)
                    }
                    // The bytes actually read must match the header size, so a header that
                    // understates an entry's content is caught.
                    if (bytes.size.toLong() != size || bytes.size > maximumEntryBytes) {
                        throw InvalidSliceException("Entry length disagrees with its header: $name")
                    }
                    // The name match ignores case, so entries that differ only in case count as a
                    // second manifest here even though the name set let them through.
                    if (name.equals(JAR_MANIFEST, ignoreCase = true)) {
                        if (sawJarManifest) throw InvalidSliceException("Duplicate JAR manifest entry")
                        sawJarManifest = true
                        val manifest = Manifest(bytes.inputStream())
                        if (manifest.mainAttributes.containsKey(Attributes.Name.CLASS_PATH)) {
                            throw InvalidSliceException("JAR manifest Class-Path is forbidden")
                        }
                    }
                    // The match is exact, and duplicate names were already rejected, so at most
                    // one entry can set slice.
                    if (name == SLICE_MANIFEST) slice = bytes
                }
            }
        } catch (error: InvalidSliceException) {
            throw error
        } catch (error: IOException) {
            throw InvalidSliceException("Malformed client slice archive", error)
        }
        if (entryCount == 0) throw InvalidSliceException("Client slice archive is empty")
        val manifestBytes = slice
            ?: throw InvalidSliceException("Client slice lacks $SLICE_MANIFEST")
        try {
            // The parsed manifest is thrown away, so this call acts only as a check.
            SliceManifest.parse(manifestBytes)
        } catch (error: InvalidSliceManifestException) {
            throw InvalidSliceException("Invalid client slice manifest: ${error.message}", error)
        }
    }

    private fun validateName(name: String) {
        try {
            ArchivePaths.requireSafeZipEntryName(name, 512, 512)
        } catch (error: ProtocolException) {
            throw InvalidSliceException("Unsafe archive entry path", error)
        }
        // Removing a trailing slash means a directory entry named like a class under the reserved
        // package is rejected too.
        val directoryName = name.removeSuffix("/")
        if (directoryName.startsWith("dev/marrow/modulo/") && directoryName.endsWith(".class")) {
            throw InvalidSliceException(
                "Client slice shadows parent-owned modulo class: $name"
            )
        }
    }

    companion object {
        const val SLICE_MANIFEST: String = "META-INF/modulo/slice.json"
        private const val JAR_MANIFEST: String = "META-INF/MANIFEST.MF"
    }
}
