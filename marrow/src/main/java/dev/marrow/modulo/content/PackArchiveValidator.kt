package dev.marrow.modulo.content

import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import java.nio.charset.StandardCharsets
import java.nio.file.Path
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream
import kotlin.jvm.JvmName

/**
 * Screens a pack archive: an archive may carry resource content only — `pack.mcmeta`,
 * `assets/`, or `data/` — under normalized unique paths, and may never carry archives,
 * classes, or anything outside those roots. Class-file magic is screened on content, not
 * only on names.
 */
object PackArchiveValidator {
    fun validate(archive: InputStream) {
        val seen = HashSet<String>()
        ZipInputStream(archive).use { zip ->
            while (true) {
                val entry = zip.nextEntry ?: break
                val path = entry.name
                // A directory name ends in '/', which would otherwise leave an empty last segment.
                // Directories need only a normalized path, not one of the allowed roots.
                if (entry.isDirectory) validateNormalizedRelativePath(path.removeSuffix("/"))
                else validatePath(path)
                // Duplicates are keyed on the raw name, so "a/" and "a" are distinct entries.
                if (!seen.add(path)) {
                    throw PackArchiveException("Pack repeats entry $path")
                }
                if (entry.isDirectory) {
                    // a directory entry may not carry content; any byte read from it is content
                    throw try {
                        // Reading one byte is enough. At end of entry, continue leaves the throw
                        // expression and moves to the next entry.
                        if (zip.read() >= 0) {
                            PackArchiveException("Pack directory entry $path carries content")
                        } else {
                            continue
                        }
                    } catch (corrupt: IOException) {
                        PackArchiveException("Pack entry $path is unreadable: ${corrupt.message}")
                    }
                }
                // Every file entry is read in full, so a corrupt entry fails here even if its name
                // passed.
                validateContent(zip, path)
            }
        }
    }

    // An entry path may not be absolute, carry a drive qualifier, backslash or NUL, or hold
    // empty, "." or ".." segments.
    private fun validateNormalizedRelativePath(path: String) {
        if (path.startsWith("/") || path.contains('\\') || ':' in path || '\u0000' in path ||
            path.split('/').any { it.isEmpty() || it == "." || it == ".." }
        ) {
            throw PackArchiveException("Pack entry path is not a normalized relative path: $path")
        }
    }

    private fun validatePath(path: String) {
        validateNormalizedRelativePath(path)
        if (path == PACK_METADATA) return
        val segments = path.split('/')
        // && binds tighter than ||. At least three segments are needed, e.g. "assets/foo.png" is
        // refused but "assets/ns/foo.png" passes.
        if (segments.size < 3 || segments[0] != "assets" && segments[0] != "data") {
            throw PackArchiveException("Pack entry is outside pack.mcmeta, assets/, and data/: $path")
        }
        // Archives and class files are refused by name, independent of content.
        if (path.endsWith(".jar") || path.endsWith(".zip") || path.endsWith(".class")) {
            throw PackArchiveException("Pack entries must be data, never archives or code: $path")
        }
    }

    /**
     * Refuses the whole set when any two packs would write the same path — a collision
     * surfaces as an error, never as precedence. Entries vanilla itself merges — tags,
     * sounds.json and the merged asset trees — are exempt.
     */
    fun refuseCollidingPaths(packs: List<Pair<String, Path>>) =
        refuseCollidingArchives(packs) { contentPaths(it) }

    /**
     * The same refusal over archives held as bytes.
     */
    @JvmName("refuseCollidingPathsOfArchives")
    fun refuseCollidingPathsOfArchives(packs: List<Pair<String, ByteArray>>) =
        refuseCollidingArchives(packs) { contentPaths(it) }

    private fun <A> refuseCollidingArchives(
        packs: List<Pair<String, A>>,
        contentPathsOf: (A) -> Set<String>,
    ) {
        // With fewer than two packs nothing can collide, and no archive is opened.
        if (packs.size < 2) return
        val owners = HashMap<String, String>()
        for ((owner, archive) in packs) {
            for (path in contentPathsOf(archive)) {
                if (mergesAcrossPacks(path)) continue
                // The first pack to write a path keeps it, and the second one is named in the
                // error.
                val previous = owners.putIfAbsent(path, owner)
                if (previous != null) {
                    throw PackArchiveException("Packs $previous and $owner both write $path")
                }
            }
        }
    }

    /** Vanilla merges these across packs: sounds.json documents and the merged data and asset trees. */
    fun mergesAcrossPacks(path: String): Boolean {
        val segments = path.split('/')
        // Example: "assets/minecraft/sounds.json" has three segments and merges.
        // "data/ns/tags/block/x.json" and "assets/ns/lang/en_us.json" merge as trees.
        // "assets/ns/sounds.json/x" does not merge.
        if (segments.size < 3) return false
        val root = segments[0]
        val family = segments[2]
        return if (segments.size == 3) {
            root == "assets" && family == MERGED_ASSET_DOCUMENT
        } else when (root) {
            "data" -> family == MERGED_DATA_TREE
            "assets" -> family in MERGED_ASSET_TREES
            else -> false
        }
    }

    /** Content entries of [archive], excluding the pack's own metadata file. */
    fun contentPaths(archive: Path): Set<String> {
        val paths = sortedSetOf<String>()
        try {
            ZipFile(archive.toFile(), StandardCharsets.UTF_8).use { zip ->
                val names = zip.entries()
                while (names.hasMoreElements()) {
                    val entry = names.nextElement()
                    // Each pack's own pack.mcmeta is left out, so packs never collide on their
                    // metadata.
                    if (!entry.isDirectory && entry.name != PACK_METADATA) paths += entry.name
                }
            }
        } catch (corrupt: IOException) {
            throw PackArchiveException("Pack $archive could not be read: ${corrupt.message}")
        }
        return paths
    }

    /**
     * Content entries of raw [archive] bytes, read by a sequential scan. A fully corrupt zip
     * stops the reader at no entries — that is a refusal, not an empty scan.
     */
    fun contentPaths(archive: ByteArray): Set<String> {
        val paths = sortedSetOf<String>()
        var hasEntries = false
        try {
            ZipInputStream(ByteArrayInputStream(archive), StandardCharsets.UTF_8).use { zip ->
                while (true) {
                    val entry = zip.nextEntry ?: break
                    hasEntries = true
                    if (!entry.isDirectory && entry.name != PACK_METADATA) paths += entry.name
                }
            }
        } catch (corrupt: IOException) {
            throw PackArchiveException("Pack archive could not be read: ${corrupt.message}")
        }
        // Directory entries and pack.mcmeta count as entries. An archive holding only metadata
        // passes with an empty set.
        if (!hasEntries) {
            throw PackArchiveException("Pack archive carries no entries; it is not a readable zip")
        }
        return paths
    }

    private fun validateContent(zip: ZipInputStream, path: String) {
        val head = ByteArray(4)
        var headLength = 0
        val buffer = ByteArray(16 * 1024)
        while (true) {
            val read = try {
                zip.read(buffer)
            } catch (corrupt: IOException) {
                throw PackArchiveException("Pack entry $path is unreadable: ${corrupt.message}")
            }
            if (read < 0) break
            // Only the first four bytes are kept, filled across reads that may each return fewer
            // than four. The rest of the entry is drained.
            if (headLength < head.size) {
                val take = minOf(head.size - headLength, read)
                System.arraycopy(buffer, 0, head, headLength, take)
                headLength += take
            }
        }
        // 0xCAFEBABE is the class-file magic. An entry shorter than four bytes can never match.
        if (headLength == 4 && head[0] == 0xCA.toByte() && head[1] == 0xFE.toByte() &&
            head[2] == 0xBA.toByte() && head[3] == 0xBE.toByte()
        ) {
            throw PackArchiveException("Pack entry $path carries class-file bytes")
        }
    }

    const val PACK_METADATA = "pack.mcmeta"
    // vanilla merges tag documents: two packs adding values to one tag file is the
    // normal case, not a collision
    private const val MERGED_DATA_TREE = "tags"
    private val MERGED_ASSET_TREES = setOf("lang", "atlases", "font")
    private const val MERGED_ASSET_DOCUMENT = "sounds.json"
}
