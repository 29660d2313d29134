package dev.marrow.modulo.content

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
 * Metadata-only library archive gate. Entry bytes are not inflated here:
 * every compressed entry must declare enough compressed input for its declared
 * size, so a tiny declared-size exhaustion attempt cannot feed the inflater.
 * A JAR manifest is the one exception -- its bounded payload is parsed as a
 * manifest so that a `Class-Path` attribute can be rejected.
 */
object LibraryArchiveValidator {
    const val MAXIMUM_ENTRIES = 4096
    const val MAXIMUM_ENTRY_BYTES = 16L * 1024 * 1024
    const val MAXIMUM_EXPANDED_BYTES = 64L * 1024 * 1024
    const val MAXIMUM_COMPRESSION_RATIO = 100L
    const val MAXIMUM_ARCHIVE_BYTES = 16L * 1024 * 1024
    const val MAXIMUM_CLASS_PACKAGES = 32

    /**
     * Each prefix ends in '/', so "java/" matches java/lang/X.class but not javafx/X.class.
     */
    private val FORBIDDEN_CLASS_PREFIXES: List<String> = listOf(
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

    private const val JAR_MANIFEST = "META-INF/MANIFEST.MF"
    private const val MULTI_RELEASE_PREFIX = "META-INF/versions/"

    /**
     * Validates [path] against every archive bound, decoding only the JAR
     * manifest; returns the sorted class-package set on success.
     */
    fun validate(path: Path): Set<String> {
        val resolved = try {
            path.toRealPath()
        } catch (failure: IOException) {
            throw LibraryArchiveException("Library archive path does not resolve to an existing file: $path", failure)
        }
        if (!Files.isRegularFile(resolved, LinkOption.NOFOLLOW_LINKS)) {
            throw LibraryArchiveException("Library archive is not a regular file: $path")
        }
        val archiveBytes = Files.size(resolved)
        // Zero-byte archives and archives over 16 MiB are rejected before ZipFile parses anything.
        if (archiveBytes !in 1..MAXIMUM_ARCHIVE_BYTES) {
            throw LibraryArchiveException("Library archive size is outside 1..$MAXIMUM_ARCHIVE_BYTES bytes")
        }
        val names = TreeSet<String>()
        val packages = TreeSet<String>()
        var entries = 0
        var declaredClassEntries = 0
        var expanded = 0L
        var manifestSeen = false
        try {
            ZipFile(resolved.toFile()).use { archive ->
                val enumeration = archive.entries()
                while (enumeration.hasMoreElements()) {
                    val entry = enumeration.nextElement()
                    entries++
                    if (entries > MAXIMUM_ENTRIES) {
                        throw LibraryArchiveException("Library entry count exceeds $MAXIMUM_ENTRIES")
                    }
                    val name = entry.name
                    validateName(name)
                    if (!names.add(name)) throw LibraryArchiveException("Duplicate library entry: $name")
                    if (name.endsWith(".jar", ignoreCase = true)) {
                        throw LibraryArchiveException("Nested JARs are forbidden: $name")
                    }
                    val declaredSize = entry.size
                    val compressedSize = entry.compressedSize
                    // ZipEntry reports an unknown size as -1, so negative
                    // values are rejected along with oversized ones.
                    if (declaredSize !in 0L..MAXIMUM_ENTRY_BYTES) {
                        throw LibraryArchiveException("Entry size is outside its bound: $name")
                    }
                    // One entry's compressed bytes cannot exceed the whole archive's size.
                    if (compressedSize !in 0L..archiveBytes) {
                        throw LibraryArchiveException("Compressed entry size is outside its bound: $name")
                    }
                    if (declaredSize > 0 && compressedSize == 0L) {
                        throw LibraryArchiveException("Non-empty entry has zero compressed bytes: $name")
                    }
                    // Compare by division: cross-multiplying two 64-bit size
                    // fields could wrap under the very expansion-ratio attack
                    // this check exists to reject.
                    val minimumCompressed = if (declaredSize == 0L) 0L
                    else 1L + (declaredSize - 1) / MAXIMUM_COMPRESSION_RATIO
                    // Example: 1,000 declared bytes need at least 1 + 999 / 100 = 10 compressed
                    // bytes, and 9 would fail. Stored entries, whose compressed size equals their
                    // declared size, always pass.
                    if (compressedSize > 0 && compressedSize < minimumCompressed) {
                        throw LibraryArchiveException("Entry compression ratio exceeds its bound: $name")
                    }
                    // Directory entries add to this total as well, because the directory skip
                    // comes after it.
                    expanded = Math.addExact(expanded, declaredSize)
                    if (expanded > MAXIMUM_EXPANDED_BYTES) {
                        throw LibraryArchiveException("Library expanded bytes exceed their bound")
                    }
                    // Directories have already counted toward the entry, name and size limits, but
                    // they can be neither classes nor the manifest.
                    if (entry.isDirectory) continue
                    val classPath = classEntryPath(name)
                    if (classPath != null) {
                        declaredClassEntries++
                        packages.add(classPath.substringBeforeLast('/', ""))
                        if (packages.size > MAXIMUM_CLASS_PACKAGES) {
                            throw LibraryArchiveException("Library occupies more than $MAXIMUM_CLASS_PACKAGES packages")
                        }
                    }
                    // Any casing of the manifest name is parsed, and only one such entry is
                    // allowed.
                    if (name.equals(JAR_MANIFEST, ignoreCase = true)) {
                        if (manifestSeen) throw LibraryArchiveException("Duplicate JAR manifest entry")
                        manifestSeen = true
                        // The read is capped one byte past the entry bound,
                        // so this cannot inflate unbounded.
                        val bytes = archive.getInputStream(entry).use {
                            it.readNBytes(MAXIMUM_ENTRY_BYTES.toInt() + 1)
                        }
                        // readNBytes stops at the cap, so a stream longer than its header claims
                        // shows up as a length mismatch.
                        if (bytes.size.toLong() != declaredSize || bytes.size > MAXIMUM_ENTRY_BYTES) {
                            throw LibraryArchiveException("Entry length disagrees with its header: $name")
                        }
                        // `Manifest(InputStream)` copies internally without
                        // forwarding the caller's byte budget; the cap above is
                        // checked before any manifest bytes reach this parser.
                        val manifest = Manifest(bytes.inputStream())
                        if (manifest.mainAttributes.containsKey(Attributes.Name.CLASS_PATH)) {
                            throw LibraryArchiveException("JAR manifest Class-Path is forbidden")
                        }
                    }
                }
            }
        } catch (failure: LibraryArchiveException) {
            // Rethrown unchanged. As an IOException itself, it would otherwise be rewrapped as a
            // malformed archive by the branch below.
            throw failure
        } catch (failure: IOException) {
            throw LibraryArchiveException("Malformed library archive", failure)
        }
        // An archive with only resources and no class files is rejected.
        if (declaredClassEntries == 0) throw LibraryArchiveException("Library archive carries no classes")
        if (packages.contains("")) throw LibraryArchiveException("Library classes in the default package are forbidden")
        // A TreeSet, so iteration is sorted: "a/b" comes before "a/c".
        return packages
    }

    private fun validateName(name: String) {
        try {
            // Path safety is checked before the namespace test, so an unsafe name never reaches
            // classEntryPath.
            ArchivePaths.requireSafeZipEntryName(name, 512, 512)
        } catch (failure: ProtocolException) {
            throw LibraryArchiveException("Unsafe library entry path", failure)
        }
        val classPath = classEntryPath(name) ?: return
        for (prefix in FORBIDDEN_CLASS_PREFIXES) {
            // The test runs on the path after any multi-release prefix is stripped, so
            // META-INF/versions/17/java/X.class is refused too.
            if (classPath.startsWith(prefix)) {
                throw LibraryArchiveException("Library provides a class in a host-owned namespace: $name")
            }
        }
    }

    /**
     * The JVM-visible class path of [name], or null when the entry is not an
     * admissible class file. Multi-release entries must carry a decimal
     * release component, and module descriptors are excluded.
     */
    private fun classEntryPath(name: String): String? {
        if (!name.endsWith(".class")) return null
        val path = if (name.startsWith(MULTI_RELEASE_PREFIX)) {
            val remainder = name.removePrefix(MULTI_RELEASE_PREFIX)
            val version = remainder.substringBefore('/', "")
            // For "META-INF/versions/X.class" no directory follows the prefix, so the version is
            // "" and the entry is not a class.
            if (version.isEmpty()) return null
            // "META-INF/versions/abc/X.class" has a non-decimal version, so it is not counted as a
            // class.
            if (!version.all { character -> character in '0'..'9' }) {
                return null
            }
            remainder.substringAfter('/')
        } else {
            name
        }
        // Module descriptors neither count as classes nor add a package.
        if (path == "module-info.class" || path.endsWith("/module-info.class")) return null
        return path
    }
}
