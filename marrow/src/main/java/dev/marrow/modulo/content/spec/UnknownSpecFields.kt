/*
 * Holds extra spec fields as key and raw-byte pairs for TaggedSpecWriter.encode to merge into its
 * output. Instances come only from EMPTY or of, which checks keys, sizes and order and copies each
 * array. Equality and hashing treat the arrays by content.
 */
package dev.marrow.modulo.content.spec

public class UnknownSpecFields private constructor(internal val fields: List<Pair<String, ByteArray>>) {
    public val isEmpty: Boolean get() = fields.isEmpty()

    override fun equals(other: Any?): Boolean = other is UnknownSpecFields && fields.size == other.fields.size &&
        fields.indices.all { fields[it].first == other.fields[it].first && fields[it].second.contentEquals(other.fields[it].second) }

    /**
     * Arrays are hashed with contentHashCode to agree with equals, which compares them with
     * contentEquals rather than by identity.
     */
    override fun hashCode(): Int = fields.fold(0) { result, field -> 31 * result + field.first.hashCode() * 31 + field.second.contentHashCode() }
    override fun toString(): String = "UnknownSpecFields(${fields.joinToString { it.first }})"

    public companion object {
        @JvmField
        public val EMPTY: UnknownSpecFields = UnknownSpecFields(emptyList())

        // Expects keys in strictly ascending order; values are copied defensively.
        internal fun of(fields: List<Pair<String, ByteArray>>): UnknownSpecFields {
            if (fields.isEmpty()) return EMPTY
            require(fields.size <= 64) { "Unknown spec fields exceed 64" }
            for ((key, value) in fields) {
                require(TaggedSpec.KEY_PATTERN.matches(key)) { "Invalid spec field key: $key" }
                require(value.size <= 49152) { "Spec field $key value exceeds 49152 bytes" }
            }
            // Strict less-than also rejects repeats, so keys a, a fail at the second a.
            for ((previous, current) in fields.zipWithNext()) require(previous.first < current.first) { "Unknown spec fields are not strictly ascending at ${current.first}" }
            return UnknownSpecFields(fields.map { it.first to it.second.copyOf() })
        }
    }
}
