package dev.marrow.modulo.content

import java.io.IOException
import java.io.InputStream
import java.nio.charset.StandardCharsets
import java.nio.file.Path
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream

/**
 * The checks every pack passes before anything reads it: only data, never code and never
 * nested archives.
 */
object PackArchiveValidator {
    /** Upper bound on the entries of one pack. */
    const val MAXIMUM_ENTRIES = 32_768

    /** Upper bound on the inflated bytes of one entry. */
    const val MAXIMUM_ENTRY_BYTES = 16L * 1024 * 1024

    /** Upper bound on the inflated bytes of a whole pack. */
    const val MAXIMUM_TOTAL_BYTES = 192L * 1024 * 1024

    /** Applied to every entry, directory or data. */
    const val MAXIMUM_PATH_CHARACTERS = 512

    /** Past this many distinct paths the collision walk refuses instead of growing further. */
    const val MAXIMUM_PROFILE_PATHS = 1 shl 20

    /** 32 MiB of paths across every pack of a profile; the second bound behind [MAXIMUM_PROFILE_PATHS]. */
    const val MAXIMUM_PROFILE_PATH_CHARACTERS = 32L * 1024 * 1024

    const val PACK_METADATA = "pack.mcmeta"

    // Paths under these are merged across packs, so two packs writing one of them is not
    // a collision.
    private const val MERGED_DATA_TREE = "tags"
    private val MERGED_ASSET_TREES = setOf("lang", "atlases", "font")
    private const val MERGED_ASSET_DOCUMENT = "sounds.json"

    /**
     * Whether [path] may legitimately repeat across packs: tags, language files, atlases,
     * fonts and sound tables. Everything else that two packs write is one of them silently
     * winning.
     */
    fun mergesAcrossPacks(path: String): Boolean {
        val segments = path.split('/')
        if (segments.size < 3) return false
        // This matches exactly assets/<namespace>/sounds.json. Deeper paths are judged by their
        // third segment, so data/ns/tags/x.json merges.
        if (segments.size == 3) return segments[0] == "assets" && segments[2] == MERGED_ASSET_DOCUMENT
        return when (segments[0]) {
            "data" -> segments[2] == MERGED_DATA_TREE
            "assets" -> segments[2] in MERGED_ASSET_TREES
            else -> false
        }
    }

    /**
     * Throws PackArchiveException at the first violation and closes [archive] when done. Only file
     * entries count towards the total.
     */
    fun validate(archive: InputStream) {
        val seen = HashSet<String>()
        var total = 0L
        var entries = 0
        ZipInputStream(archive).use { zip ->
            while (true) {
                val entry = zip.nextEntry ?: break
                entries++
                if (entries > MAXIMUM_ENTRIES) throw PackArchiveException("Pack exceeds $MAXIMUM_ENTRIES entries")
                val path = entry.name
                validatePathLength(path)
                // The trailing slash would leave an empty last segment. Directories get only the
                // shape check, not the assets/data rule.
                if (entry.isDirectory) validateNormalizedRelativePath(path.removeSuffix("/")) else validatePath(path)
                if (!seen.add(path)) throw PackArchiveException("Pack repeats entry $path")
                if (entry.isDirectory) {
                    // A directory must arrive empty: its bytes never meet the content gates.
                    val carriesContent = try {
                        // At the end of an entry the stream reads -1, so any byte here is hidden
                        // content.
                        zip.read() >= 0
                    } catch (failure: IOException) {
                        throw PackArchiveException("Pack entry $path is unreadable: ${failure.message}")
                    }
                    if (carriesContent) throw PackArchiveException("Pack directory entry $path carries content")
                    continue
                }
                total += validateContent(zip, path, total)
            }
        }
    }

    private fun validatePathLength(path: String) {
        if (path.length > MAXIMUM_PATH_CHARACTERS) {
            throw PackArchiveException("Pack entry path exceeds $MAXIMUM_PATH_CHARACTERS characters")
        }
    }

    private fun validateNormalizedRelativePath(path: String) {
        if (path.startsWith("/") || path.contains('\\') || path.contains(':') || path.contains('\u0000') ||
            path.split('/').any { it.isEmpty() || it == "." || it == ".." }
        ) {
            throw PackArchiveException("Pack entry path is not a normalized relative path: $path")
        }
    }

    /**
     * Only `pack.mcmeta` and files under `assets/` or `data/` are allowed, and none of them
     * may be a jar, zip or class file.
     */
    private fun validatePath(path: String) {
        validateNormalizedRelativePath(path)
        if (path == PACK_METADATA) return
        val segments = path.split('/')
        // && binds tighter than ||, so a path is refused when it has fewer than three segments or
        // when its root is neither assets nor data. assets/x.png has only two segments and is
        // refused.
        if (segments.size < 3 || segments[0] != "assets" && segments[0] != "data") {
            throw PackArchiveException("Pack entry is outside $PACK_METADATA, assets/, and data/: $path")
        }
        if (path.endsWith(".jar") || path.endsWith(".zip") || path.endsWith(".class")) {
            throw PackArchiveException("Pack entries must be data, never archives or code: $path")
        }
    }

    /** Refuses packs of which two write the same path that does not merge across packs. */
    fun refuseCollidingPaths(packs: List<Pair<String, Path>>) {
        refuseCollidingArchives(packs, ::contentPaths)
    }

    /** In-memory pairs walk exactly like the installed ones. */
    @JvmName("refuseCollidingPathsOfArchives")
    fun refuseCollidingPaths(packs: List<Pair<String, ByteArray>>) {
        refuseCollidingArchives(packs, ::contentPaths)
    }

    private fun <ARCHIVE> refuseCollidingArchives(
        packs: List<Pair<String, ARCHIVE>>,
        contentPathsOf: (ARCHIVE) -> Set<String>,
    ) {
        // One pack cannot collide with itself, so it is not even opened.
        if (packs.size < 2) return
        val owners = HashMap<String, String>()
        var characters = 0L
        for ((owner, archive) in packs) {
            for (path in contentPathsOf(archive)) {
                if (mergesAcrossPacks(path)) continue
                // The first pack in list order owns a path and is named first in the refusal.
                // Repeats within one pack cannot trip this, since each pack's paths come as a set.
                val previous = owners.putIfAbsent(path, owner)
                if (previous != null) throw PackArchiveException("Packs $previous and $owner both write $path")
                // Only new paths that do not merge count towards the character bound.
                characters += path.length
                if (owners.size > MAXIMUM_PROFILE_PATHS || characters > MAXIMUM_PROFILE_PATH_CHARACTERS) {
                    throw PackArchiveException(
                        "Profile packs exceed the collision walk's bound " +
                            "of $MAXIMUM_PROFILE_PATHS paths / $MAXIMUM_PROFILE_PATH_CHARACTERS path characters",
                    )
                }
            }
        }
    }

    /** Every file entry but `pack.mcmeta`. */
    fun contentPaths(archive: Path): Set<String> {
        // Sorted so the walk, and the first collision it reports, do not depend on entry order.
        // Repeated names fold into one.
        val paths = sortedSetOf<String>()
        try {
            // ZipFile fails with an IOException on a file that is not a zip, and the catch below
            // turns that into a refusal.
            ZipFile(archive.toFile(), StandardCharsets.UTF_8).use { zip ->
                var entries = 0
                for (entry in zip.entries()) {
                    entries++
                    if (entries > MAXIMUM_ENTRIES) throw PackArchiveException("Pack exceeds $MAXIMUM_ENTRIES entries")
                    validatePathLength(entry.name)
                    if (!entry.isDirectory && entry.name != PACK_METADATA) paths += entry.name
                }
            }
        } catch (failure: IOException) {
            throw PackArchiveException("Pack $archive could not be read: ${failure.message}")
        }
        return paths
    }

    /**
     * In-memory counterpart of [contentPaths]. Unlike the on-disk walk, an archive without
     * any entries is refused.
     */
    fun contentPaths(archive: ByteArray): Set<String> {
        val paths = sortedSetOf<String>()
        var entries = 0
        try {
            ZipInputStream(archive.inputStream(), StandardCharsets.UTF_8).use { zip ->
                while (true) {
                    val entry = zip.nextEntry ?: break
                    entries++
                    if (entries > MAXIMUM_ENTRIES) throw PackArchiveException("Pack exceeds $MAXIMUM_ENTRIES entries")
                    validatePathLength(entry.name)
                    // Directories count towards the bounds but are not content paths.
                    if (!entry.isDirectory && entry.name != PACK_METADATA) paths += entry.name
                }
            }
        } catch (failure: IOException) {
            throw PackArchiveException("Pack archive could not be read: ${failure.message}")
        }
        // A stream that is not a zip yields no entries instead of failing, so zero entries is
        // taken as unreadable. An empty but valid zip is refused too.
        if (entries == 0) throw PackArchiveException("Pack archive carries no entries; it is not a readable zip")
        return paths
    }

    /** Bounds the inflated size chunk by chunk. */
    private fun validateContent(
        zip: ZipInputStream,
        path: String,
        totalSoFar: Long,
    ): Long {
        // The class-file magic is checked on the bytes that were actually inflated.
        val head = ByteArray(4)
        var headLength = 0
        var size = 0L
        // Sizes are checked per 16 KiB chunk, so at most one chunk past a bound is inflated before
        // the refusal.
        val buffer = ByteArray(16 * 1024)
        while (true) {
            val read =
                try {
                    zip.read(buffer)
                } catch (failure: IOException) {
                    throw PackArchiveException("Pack entry $path is unreadable: ${failure.message}")
                }
            if (read < 0) break
            // A first read shorter than four bytes leaves the head partial, and the next chunk
            // tops it up from its own start.
            if (headLength < head.size) {
                val take = minOf(head.size - headLength, read)
                System.arraycopy(buffer, 0, head, headLength, take)
                headLength += take
            }
            size += read
            if (size > MAXIMUM_ENTRY_BYTES) throw PackArchiveException("Pack entry $path exceeds $MAXIMUM_ENTRY_BYTES bytes")
            // This is checked after every chunk, so an oversized pack stops mid-entry. With 190
            // MiB already counted, this entry fails once it passes 2 MiB.
            if (totalSoFar + size > MAXIMUM_TOTAL_BYTES) {
                throw PackArchiveException("Pack exceeds $MAXIMUM_TOTAL_BYTES inflated bytes")
            }
        }
        // 0xCAFEBABE is the class-file magic. Testing the inflated head catches class bytes under
        // any name, which the suffix test on the path cannot. Entries shorter than four bytes
        // never match.
        if (headLength == head.size &&
            head[0] == 0xCA.toByte() && head[1] == 0xFE.toByte() &&
            head[2] == 0xBA.toByte() && head[3] == 0xBE.toByte()
        ) {
            throw PackArchiveException("Pack entry $path carries class-file bytes")
        }
        return size
    }
}
