package dev.marrow.modulo.content

import dev.marrow.modulo.protocol.ProtocolException
import dev.marrow.modulo.protocol.validation.ArchivePaths
import java.io.ByteArrayInputStream
import java.io.IOException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.util.TreeSet
import java.util.jar.Attributes
import java.util.jar.Manifest
import java.util.zip.ZipFile

/**
 * Validates a library jar before its content is trusted: entry paths stay inside the
 * tree, names are unique, nested jars are forbidden, multi-release entries resolve safely, every
 * class sits in a package and none claims a host-owned package, and the manifest cannot carry
 * a `Class-Path`. Returns the library's package paths.
 */
object LibraryArchiveValidator {
    fun validate(path: Path): Set<String> {
        val resolved = try {
            // toRealPath follows links, so the no-follow check below applies to the final target;
            // a missing file surfaces here as an IOException.
            path.toRealPath()
        } catch (failure: IOException) {
            throw LibraryArchiveException("Library archive path does not resolve to an existing file: $path", failure)
        }
        if (!Files.isRegularFile(resolved, LinkOption.NOFOLLOW_LINKS)) {
            throw LibraryArchiveException("Library archive is not a regular file: $path")
        }
        val archiveBytes = Files.size(resolved)
        // A zero-byte file is refused, and a positive size is what bounds each entry's compressed
        // size below.
        if (archiveBytes <= 0) throw LibraryArchiveException("Library archive is empty")
        val names = TreeSet<String>()
        val packages = TreeSet<String>()
        var hasClasses = false
        var jarManifestSeen = false

        try {
            ZipFile(resolved.toFile()).use { archive ->
                val entries = archive.entries()
                while (entries.hasMoreElements()) {
                    val entry = entries.nextElement()
                    val name = entry.name
                    validateName(name)
                    // The archive is read by entry name, so two entries with one name would let
                    // only one of them be seen.
                    if (!names.add(name)) {
                        throw LibraryArchiveException("Duplicate library entry: $name")
                    }
                    // A nested jar would carry a second, unvalidated library set past
                    // every check this validator runs.
                    if (name.endsWith(".jar", ignoreCase = true)) {
                        throw LibraryArchiveException("Nested JARs are forbidden: $name")
                    }
                    // Entry sizes come from the archive itself and may lie; bound them
                    // against the archive before anything is read.
                    val declared = entry.size
                    val compressed = entry.compressedSize
                    // An unknown size reads as -1 and is refused here, as is an unknown compressed
                    // size on the next check.
                    if (declared < 0) throw LibraryArchiveException("Entry size is negative: $name")
                    if (compressed !in 0..archiveBytes) {
                        throw LibraryArchiveException("Compressed entry size is outside its bound: $name")
                    }
                    if (declared > 0 && compressed == 0L) {
                        throw LibraryArchiveException("Non-empty entry has zero compressed bytes: $name")
                    }
                    // Directory entries still pass the name, duplicate and size checks before they
                    // are skipped.
                    if (entry.isDirectory) continue
                    classEntryPath(name)?.let { logical ->
                        hasClasses = true
                        // The package is the logical path with the class name cut off, e.g.
                        // "com/example/Foo.class" gives "com/example"; a top-level class gives ""
                        // and is refused after the scan.
                        packages += logical.substringBeforeLast('/', "")
                    }
                    // A JAR manifest is security-relevant; another resource file merely
                    // needs the normal path rules.
                    if (name.equals(JAR_MANIFEST, ignoreCase = true)) {
                        if (jarManifestSeen) throw LibraryArchiveException("Duplicate JAR manifest entry")
                        jarManifestSeen = true
                        // The bytes actually read must match the size the header declares.
                        val data = archive.getInputStream(entry).use { input ->
                            val bytes = input.readAllBytes()
                            if (bytes.size.toLong() != declared) {
                                throw LibraryArchiveException("Entry length disagrees with its header: $name")
                            }
                            bytes
                        }
                        val jarManifest = Manifest(ByteArrayInputStream(data))
                        if (jarManifest.mainAttributes.containsKey(
                                Attributes.Name.CLASS_PATH,
                            )
                        ) {
                            throw LibraryArchiveException("JAR manifest Class-Path is forbidden")
                        }
                    }
                }
            }
        } catch (failure: LibraryArchiveException) {
            throw failure
        } catch (failure: IOException) {
            throw LibraryArchiveException("Malformed library archive", failure)
        }

        if (!hasClasses) throw LibraryArchiveException("Library archive carries no classes")
        if ("" in packages) {
            throw LibraryArchiveException("Library classes in the default package are forbidden")
        }
        // The set holds slash-separated paths in sorted order and never "".
        return packages
    }

    private fun validateName(name: String) {
        try {
            ArchivePaths.requireSafeZipEntryName(name)
        } catch (failure: ProtocolException) {
            throw LibraryArchiveException("Unsafe library entry path", failure)
        }
        // The prefix check runs on the logical path, so "META-INF/versions/17/java/Foo.class" is
        // checked as "java/Foo.class".
        val logical = classEntryPath(name) ?: return
        if (FORBIDDEN_CLASS_PREFIXES.any(logical::startsWith)) {
            throw LibraryArchiveException("Library provides a class in a host-owned namespace: $name")
        }
    }

    /**
     * The logical class path an entry contributes, or null for a non-class entry.
     * Multi-release classes contribute under their release-stripped path; a release
     * directory that is not a plain version number contributes nothing. `module-info`
     * contributes nothing.
     */
    private fun classEntryPath(name: String): String? {
        if (!name.endsWith(".class")) return null
        val logical = if (name.startsWith(MULTI_RELEASE_PREFIX)) {
            val remainder = name.removePrefix(MULTI_RELEASE_PREFIX)
            // With no '/' after the prefix the version is "", so a class directly under the
            // versions directory contributes nothing.
            val version = remainder.substringBefore('/', "")
            if (version.isEmpty()) return null
            if (!version.all { it in '0'..'9' }) return null
            // Example: "META-INF/versions/11/com/x/A.class" gives "com/x/A.class".
            remainder.substringAfter('/')
        } else {
            name
        }
        if (logical == "module-info.class" || logical.endsWith("/module-info.class")) return null
        return logical
    }

    private const val JAR_MANIFEST = "META-INF/MANIFEST.MF"
    private const val MULTI_RELEASE_PREFIX = "META-INF/versions/"

    /**
     * Class path prefixes owned by the host, the server platforms and the runtime; a library
     * may not provide classes under any of them.
     */
    private val FORBIDDEN_CLASS_PREFIXES = listOf(
        "com/mojang/",
        "com/sun/",
        "com/velocitypowered/",
        "dev/marrow/modulo/",
        "io/papermc/",
        "java/",
        "javax/",
        "jdk/",
        "kotlin/",
        "net/minecraft/",
        "org/bukkit/",
        "sun/",
    )
}
