package dev.marrow.modulo.protocol.version

/**
 * Modulo's release version, and the rendering of a declared version for display.
 */
object ModuloVersion {
    /** The Modulo version this build carries. */
    const val CURRENT: String = MODULO_VERSION_PIN

    /** Where an outdated client is told to update from. */
    const val UPDATE_SOURCE: String = "downloads.example"

    /** What [display] renders for an empty version. */
    const val UNKNOWN: String = "(unknown)"

    /** The most characters of a version that [display] keeps. */
    const val DIAGNOSTIC_VERSION_MAX_CHARS: Int = 48

    /**
     * The message naming both sides of a version disagreement —
     * "this server requires modulo <X>; you are running <Y> — update from <source>".
     */
    fun revisionMismatch(serverVersion: String, clientVersion: String): String =
        "this server requires modulo ${display(serverVersion)}; you are running " +
            "${display(clientVersion)} — update from $UPDATE_SOURCE"

    /**
     * A version string made safe to show: at most [DIAGNOSTIC_VERSION_MAX_CHARS] characters, with every
     * character other than ASCII letters, digits, `.`, `-`, `+` and `_` replaced by `?`. An empty version
     * renders as [UNKNOWN].
     */
    fun display(version: String): String {
        // The cap counts UTF-16 chars, so a surrogate pair may be split. Both halves are non-ASCII
        // and render as '?'. Example: a 60-char version shows its first 48.
        val capped = minOf(version.length, DIAGNOSTIC_VERSION_MAX_CHARS)
        // Zero only when the version itself is empty.
        if (capped == 0) return UNKNOWN
        return buildString(capped) {
            for (i in 0 until capped) {
                val c = version[i]
                append(if (c.isDisplayable()) c else '?')
            }
        }
    }

    /**
     * Explicit ASCII ranges, because isLetterOrDigit would also accept non-ASCII letters and
     * digits.
     */
    private fun Char.isDisplayable(): Boolean =
        this in '0'..'9' || this in 'a'..'z' || this in 'A'..'Z' ||
            this == '.' || this == '-' || this == '+' || this == '_'
}
