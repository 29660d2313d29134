package dev.marrow.modulo.content.spec

/** Limits and key syntax for tagged raw-byte spec fields; unknown tags remain opaque. */
object TaggedSpec {
    /** Largest encoded value of one field. */
    const val MAXIMUM_VALUE_BYTES: Int = 48 * 1024
    /** Largest number of fields in one spec. */
    const val MAXIMUM_FIELDS: Int = 64
    /**
     * Equals the pattern's 64 ASCII characters, so every matching key fits.
     */
    const val MAXIMUM_KEY_BYTES: Int = 64

    /** Syntax of a field key. */
    val KEY_PATTERN = Regex("[a-zA-Z][a-zA-Z0-9]{0,63}")
}
