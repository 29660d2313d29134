/*
 * Wraps a key string validated by CONTENT_KEY_PATTERN and splits it at the first colon into
 * namespace and path.
 */
package dev.marrow.modulo.common.content

/**
 * A content identifier of the form `namespace:path`.
 */
data class ContentKey(val value: String) : Comparable<ContentKey> {
    init {
        require(CONTENT_KEY_PATTERN.matches(value)) { "Invalid content key: $value" }
    }

    val namespace: String
        get() = value.substringBefore(':')

    val path: String
        get() = value.substringAfter(':')

    /**
     * Orders keys by plain string comparison of value, which matches the value-based equality of
     * the data class.
     */
    override fun compareTo(other: ContentKey): Int = value.compareTo(other.value)

    override fun toString(): String = value

    companion object {
        const val MAXIMUM_BYTES: Int = 194

        @JvmStatic
        fun of(namespace: String, path: String): ContentKey = ContentKey("$namespace:$path")
    }
}
