/*
 * Holds the archive layout constants and two separate checks on entry names. normalize rejects
 * names that are empty, contain NUL, are too long, are absolute, contain a backslash or start with
 * a drive letter. It then drops empty and `.` segments and rejoins the rest, keeping any trailing
 * slash. requireSafeZipEntryName applies the same shape checks against bounds the caller supplies,
 * but it rejects empty and `.` segments instead of dropping them. Both report unsafe names as a
 * ProtocolException with BAD_FRAME.
 */
package dev.marrow.modulo.protocol.validation

import dev.marrow.modulo.protocol.ProtocolErrorCode
import dev.marrow.modulo.protocol.ProtocolException
import dev.marrow.modulo.protocol.codec.BoundedOutput

/** Archive path policy: normalization and safety checks for entry names. */
public object ArchivePaths {
    /**
     * In normalize this caps both the UTF-16 char count and the encoded byte count.
     */
    public const val MAX_PATH_BYTES: Int = 1024
    /**
     * This is the ceiling that ArchivePathSet allows for its own entry limit.
     */
    public const val MAX_ENTRIES: Int = 65536

    /**
     * Package prefixes of the host game's classes.
     */
    public val GAME_PACKAGE_PREFIXES: List<String> = listOf("net/minecraft/", "com/mojang/")

    /**
     * Archive directory holding modulo metadata and the bundled client and library payloads.
     */
    public const val METADATA_DIRECTORY: String = "META-INF/modulo"
    public const val SLICE_MANIFEST_ENTRY: String = "$METADATA_DIRECTORY/slice.json"
    public const val HOST_MANIFEST_ENTRY: String = "$METADATA_DIRECTORY/host.json"

    /** Release manifest entry. */
    public const val RELEASE_ENTRY: String = "$METADATA_DIRECTORY/release.json"
    public const val CLIENT_SLICE_ENTRY: String = "$METADATA_DIRECTORY/client.jar"
    public const val CLIENT_ASSETS_ENTRY: String = "$METADATA_DIRECTORY/client-assets.zip"
    public const val LIBRARY_DIRECTORY: String = "$METADATA_DIRECTORY/lib"

    /**
     * This matches exactly two characters, so it is tested against the first two characters of the
     * name. "C:x" and "c:/x" are rejected, but a one-character name such as "C" is not.
     */
    private val DRIVE_PREFIX = Regex("[A-Za-z]:")

    /**
     * Normalizes an archive entry name, dropping empty and `.` segments and
     * rejecting unsafe or root-escaping paths.
     */
    @JvmStatic
    public fun normalize(entryName: String): String {
        // Length here counts UTF-16 chars, so a 1024-char name with multibyte characters passes
        // this test and is caught by the byte check that follows.
        if (entryName.isEmpty() || entryName.length > MAX_PATH_BYTES || entryName.contains('\u0000')) {
            throw ProtocolException(ProtocolErrorCode.BAD_FRAME, "Invalid archive entry path")
        }
        // Enforces the encoded byte limit on the name.
        BoundedOutput(MAX_PATH_BYTES + 2).writeText(entryName, MAX_PATH_BYTES)
        // Any backslash anywhere is refused, so "/a", "a\b" and "D:dir" all fail here before any
        // splitting happens.
        if (
            entryName.startsWith('/') ||
            entryName.startsWith('\\') ||
            entryName.contains('\\') ||
            DRIVE_PREFIX.matches(entryName.take(2))
        ) {
            throw ProtocolException(ProtocolErrorCode.BAD_FRAME, "Unsafe archive entry path")
        }
        // This is captured before splitting, because split turns the trailing slash into an empty
        // last segment that the loop discards.
        val directory = entryName.endsWith('/')
        val segments = ArrayList<String>()
        // For example, "a//./b/" splits into a, "", ., b and "", keeps a and b, and returns
        // "a/b/". Any `..` throws, even one that would stay inside the root, such as "a/../b".
        entryName.split('/').forEach { segment ->
            when (segment) {
                "", ".", -> Unit
                ".." -> throw ProtocolException(ProtocolErrorCode.BAD_FRAME, "Archive path escapes its root")
                else -> segments.add(segment)
            }
        }
        // This is reached by names made only of dot and empty segments, such as "." or "./.".
        if (segments.isEmpty()) {
            throw ProtocolException(ProtocolErrorCode.BAD_FRAME, "Archive path normalizes to an empty name")
        }
        return segments.joinToString("/") + if (directory) "/" else ""
    }

    /**
     * Rejects ZIP entry names that exceed the bounds, are absolute or contain
     * empty, `.` or `..` segments.
     */
    @JvmStatic
    public fun requireSafeZipEntryName(
        entryName: String,
        maximumChars: Int,
        maximumUtf8Bytes: Int = maximumChars,
    ) {
        // Bad bounds raise IllegalArgumentException from require, not a ProtocolException.
        require(maximumChars > 0 && maximumUtf8Bytes > 0) { "Archive name bounds must be positive" }
        // Only one trailing slash is stripped, so the directory entry "a/" is checked as "a",
        // while "a//" leaves an empty last segment and fails.
        val normalizedPath = if (entryName.endsWith('/')) entryName.dropLast(1) else entryName
        // Unlike normalize, this never rewrites the name, so "a/./b" and "a//b" fail outright.
        // Chars and UTF-8 bytes are bounded separately; with the default byte bound equal to
        // maximumChars, a three-byte character uses three of that bound.
        val unsafe =
            entryName.isEmpty() ||
                entryName.length > maximumChars ||
                entryName.toByteArray(Charsets.UTF_8).size > maximumUtf8Bytes ||
                normalizedPath.isEmpty() ||
                entryName.startsWith('/') ||
                entryName.startsWith('\\') ||
                entryName.contains('\\') ||
                entryName.contains('\u0000') ||
                DRIVE_PREFIX.matches(entryName.take(2)) ||
                normalizedPath.split('/').any { it.isEmpty() || it == "." || it == ".." }
        if (unsafe) {
            throw ProtocolException(ProtocolErrorCode.BAD_FRAME, "Unsafe archive entry path")
        }
    }
}
