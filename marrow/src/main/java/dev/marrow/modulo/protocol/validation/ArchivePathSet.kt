/*
 * Collects the entry names of one archive, passing each through ArchivePaths.normalize. It throws
 * once it already holds maximumEntries names, or when two names normalize to the same value. Names
 * are only ever added.
 */
package dev.marrow.modulo.protocol.validation

import dev.marrow.modulo.protocol.ProtocolErrorCode
import dev.marrow.modulo.protocol.ProtocolException

public class ArchivePathSet(
    private val maximumEntries: Int = ArchivePaths.MAX_ENTRIES,
) {
    private val normalized = HashSet<String>()

    init {
        require(maximumEntries in 1..ArchivePaths.MAX_ENTRIES) { "maximumEntries is outside the archive limit" }
    }

    public fun add(entryName: String): String {
        // The count is checked before normalizing, so with a limit of 2 the third add throws
        // LIMIT_EXCEEDED even if that name is malformed or a duplicate.
        if (normalized.size >= maximumEntries) {
            throw ProtocolException(ProtocolErrorCode.LIMIT_EXCEEDED, "Archive entry count exceeds limit")
        }
        val value = ArchivePaths.normalize(entryName)
        // Duplicates are compared after normalization, so "a/./b" and "a//b" collide.
        if (!normalized.add(value)) {
            throw ProtocolException(
                ProtocolErrorCode.BAD_FRAME,
                "Duplicate normalized archive entry",
            )
        }
        return value
    }

    public fun size(): Int = normalized.size
}
