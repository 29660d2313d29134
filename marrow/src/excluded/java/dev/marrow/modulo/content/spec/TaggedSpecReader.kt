/*
 * Parses a tagged field list into raw byte arrays keyed by field name. Callers then decode the
 * fields they know with take or require, and residue returns the rest. A key can only be taken
 * once.
 */
package dev.marrow.modulo.content.spec

import dev.marrow.modulo.common.BoundedInput

internal class TaggedSpecReader private constructor(
    private val fields: LinkedHashMap<String, ByteArray>,
) {
    /** Removes the field, so it is no longer reported by [residue]. */
    fun <T> take(key: String, read: (BoundedInput) -> T): T? {
        // An absent key, or one already taken, gives null.
        val bytes = fields.remove(key) ?: return null
        val input = dev.marrow.modulo.protocol.codec.BoundedInput.wrapForCodec(bytes, bytes.size, Int.MAX_VALUE)
        val value = read(input)
        // The reader lambda must consume every byte of the field, so a lambda that reads too
        // little fails here.
        input.requireExhausted()
        return value
    }
    /**
     * A reader that returns null is also reported as a missing field.
     */
    fun <T> require(key: String, read: (BoundedInput) -> T): T =
        take(key, read) ?: throw IllegalArgumentException("Spec is missing required field $key")
    /** Unknown keys have already been constrained to ascending order by [decode]. */
    fun residue(): UnknownSpecFields = UnknownSpecFields.of(fields.map { it.key to it.value })

    companion object {
        fun decode(input: BoundedInput): TaggedSpecReader {
            val count = input.readVarInt(input.remaining)
            input.reserveDecodedAllocation(Math.multiplyExact(count, 32))
            val fields = LinkedHashMap<String, ByteArray>()
            var previous: String? = null
            repeat(count) {
                val key = input.readUtf8(TaggedSpec.MAXIMUM_KEY_BYTES)
                require(TaggedSpec.KEY_PATTERN.matches(key)) { "Invalid spec field key: $key" }
                // Comparison is by UTF-16 code unit, so uppercase sorts before lowercase, for
                // example "Zeta" < "alpha". Because the order is strict, a duplicate key is also
                // rejected.
                previous?.let { before -> require(before < key) { "Spec fields are not strictly ascending at $key" } }
                previous = key
                val length = input.readVarInt(input.remaining)
                // The length is reserved before the bytes are read.
                input.reserveDecodedAllocation(length)
                fields[key] = input.readBytes(length)
            }
            return TaggedSpecReader(fields)
        }
    }
}
