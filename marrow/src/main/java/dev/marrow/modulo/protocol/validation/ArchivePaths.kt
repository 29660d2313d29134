package dev.marrow.modulo.protocol.validation

import dev.marrow.modulo.protocol.ProtocolErrorCode
import dev.marrow.modulo.protocol.ProtocolException

/**
 * Canonical entry paths inside a Modulo slice JAR, and the guards that keep a malicious or
 * malformed archive entry name from walking out of the root it is handled under.
 *
 * The per-platform host paths ([hostManifest] / [hostSlice]) exist once for each of [HOST_PLATFORMS].
 */
object ArchivePaths {
    const val MAX_ENTRIES: Int = 65536

    /**
     * Every canonical entry path below is built under this directory.
     */
    const val METADATA_DIRECTORY = "META-INF/modulo"

    /** The slice manifest. */
    const val SLICE_MANIFEST_ENTRY = "$METADATA_DIRECTORY/slice.json"

    /** The release manifest. */
    const val RELEASE_ENTRY = "$METADATA_DIRECTORY/release.json"

    /**
     * Host platforms a slice JAR may carry. The server and proxy are the two host platforms Modulo builds for.
     */
    val HOST_PLATFORMS: Set<String> = setOf("server", "proxy")

    /** A platform's host manifest. */
    fun hostManifest(platform: String) = "$METADATA_DIRECTORY/${hostPlatform(platform)}/host.json"

    /** A platform's host JAR. */
    fun hostSlice(platform: String) = "$METADATA_DIRECTORY/${hostPlatform(platform)}/host.jar"

    /**
     * Only members of HOST_PLATFORMS get through, so a caller-supplied platform name can never add
     * segments to a host path. Anything else fails with IllegalArgumentException, not
     * ProtocolException.
     */
    private fun hostPlatform(platform: String): String {
        require(platform in HOST_PLATFORMS) { "Unsupported host platform: $platform" }
        return platform
    }

    /** The client slice JAR. */
    const val CLIENT_SLICE_ENTRY = "$METADATA_DIRECTORY/client.jar"

    /** The client assets archive. */
    const val CLIENT_ASSETS_ENTRY = "$METADATA_DIRECTORY/client-assets.zip"

    /** The library directory. */
    const val LIBRARY_DIRECTORY = "$METADATA_DIRECTORY/lib"

    /**
     * Matched against just the first two characters, so "C:x" is caught but a one-character name
     * like "C" is not.
     */
    private val DRIVE_PREFIX = Regex("[A-Za-z]:")

    /**
     * Normalize an archive entry name to a safe relative path — forward slashes, no empty or `.` segments, a
     * trailing `/` preserved for directories. Rejected are empty names and names containing NUL, anything
     * absolute, drive-anchored or backslashed (`/…`, `\…`, `C:…`), any `..` segment, and names that normalize
     * to nothing.
     */
    @JvmStatic
    fun normalize(entryName: String): String {
        // NUL is rejected outright rather than replaced, so the name cannot end early when passed
        // to native file APIs.
        if (entryName.isEmpty() || '\u0000' in entryName) {
            throw ProtocolException(ProtocolErrorCode.BAD_FRAME, "Invalid archive entry path")
        }
        if (entryName.startsWith('/') ||
            entryName.startsWith('\\') ||
            '\\' in entryName ||
            DRIVE_PREFIX.matches(entryName.take(2))
        ) {
            throw ProtocolException(ProtocolErrorCode.BAD_FRAME, "Unsafe archive entry path")
        }
        // Read from the raw name because the split below drops the trailing empty segment.
        // Example: "a/./b//" becomes "a/b/".
        val directory = entryName.endsWith('/')
        val segments = entryName.split('/').filterNot { it.isEmpty() || it == "." }
        // Checked after "." segments are dropped, so "./.." is still rejected.
        if (segments.any { it == ".." }) {
            throw ProtocolException(ProtocolErrorCode.BAD_FRAME, "Archive path escapes its root")
        }
        // Names made only of "." and slashes, such as "./", end up here.
        if (segments.isEmpty()) {
            throw ProtocolException(ProtocolErrorCode.BAD_FRAME, "Archive path normalizes to an empty name")
        }
        return segments.joinToString("/") + if (directory) "/" else ""
    }

    /**
     * Validate a ZIP entry name before writing it beneath an extraction root: a ZIP may carry a hostile name
     * (`../`, an absolute path, a backslash or drive alias) that would climb or anchor outside the destination.
     * Stricter than [normalize]: empty and `.` segments are rejected rather than dropped.
     */
    @JvmStatic
    fun requireSafeZipEntryName(entryName: String) {
        // Only one trailing slash is stripped. "a//" leaves "a/", whose empty last segment is
        // rejected below, and "/" alone leaves an empty path.
        val path = if (entryName.endsWith('/')) entryName.dropLast(1) else entryName
        if (entryName.isEmpty() ||
            path.isEmpty() ||
            entryName.startsWith('/') ||
            entryName.startsWith('\\') ||
            '\\' in entryName ||
            '\u0000' in entryName ||
            DRIVE_PREFIX.matches(entryName.take(2)) ||
            path.split('/').any { it.isEmpty() || it == "." || it == ".." }
        ) {
            throw ProtocolException(ProtocolErrorCode.BAD_FRAME, "Unsafe archive entry path")
        }
    }
}
