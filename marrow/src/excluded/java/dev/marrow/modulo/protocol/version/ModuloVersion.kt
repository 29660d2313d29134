package dev.marrow.modulo.protocol.version

/**
 * The revision of *this build* of the modulo handshake protocol.
 *
 * A mismatch is reported with one message naming the required and running
 * revisions side by side.
 */
public object ModuloVersion {
    /** The handshake protocol revision this build speaks. */
    public const val CURRENT: String = "0.7.1"

    /** Where a mismatched player is told to update from. */
    public const val UPDATE_SOURCE: String = "updates.example"

    /** Stands in for an empty revision. */
    public const val UNKNOWN: String = "(unknown)"

    /** The presentation clamp: no remote can make us print more than this. */
    public const val DIAGNOSTIC_VERSION_MAX_CHARS: Int = 48

    /**
     * The refusal text for a revision mismatch, naming the revision the server
     * requires and the revision the client runs. Every operand is sanitized
     * with [display], bounding what a hostile peer can put in front of a player.
     */
    public fun revisionMismatch(serverVersion: String, clientVersion: String): String =
        "this server requires modulo ${display(serverVersion)}; you are running " +
            "${display(clientVersion)} — update from $UPDATE_SOURCE"

    /**
     * The only way an untrusted revision reaches interpolation: clamped to
     * [DIAGNOSTIC_VERSION_MAX_CHARS], every character outside the conservative
     * printable set replaced with `?`. An empty version renders as [UNKNOWN].
     */
    public fun display(version: String): String {
        // Clamping first bounds the loop and the output, e.g. a 200-character version shows only
        // its first 48 characters.
        val limit = minOf(version.length, DIAGNOSTIC_VERSION_MAX_CHARS)
        // Only an empty input becomes UNKNOWN; a non-empty string of rejected characters renders
        // as question marks instead.
        if (limit == 0) return UNKNOWN
        return buildString(limit) {
            for (i in 0 until limit) {
                val c = version[i]
                append(if (c.isDisplayable()) c else '?')
            }
        }
    }

    /**
     * Only ASCII ranges count, so digits or letters from other scripts become question marks, and
     * a surrogate pair becomes two.
     */
    private fun Char.isDisplayable(): Boolean =
        this in '0'..'9' ||
            this in 'a'..'z' ||
            this in 'A'..'Z' ||
            this == '.' || this == '-' || this == '+' || this == '_'
}
