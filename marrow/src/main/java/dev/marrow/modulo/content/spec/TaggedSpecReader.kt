/*
 * Reads a tagged spec into an insertion-ordered map of keys to raw bytes, then lets typed codecs
 * remove known fields one at a time. Whatever was not taken comes back through residue, so residue
 * must be called last.
 */
package dev.marrow.modulo.content.spec

import dev.marrow.modulo.common.BoundedInput

/** Decodes raw fields, checking strictly ascending keys, before typed codecs consume known tags. */
class TaggedSpecReader private constructor(private val fields: LinkedHashMap<String, ByteArray>) {
    fun <T> take(key: String, read: (BoundedInput) -> T): T? {
        // Removing the entry means a second take for the same key returns null, and residue
        // excludes it.
        val bytes = fields.remove(key) ?: return null
        val field = dev.marrow.modulo.protocol.codec.BoundedInput.wrapForCodec(bytes, TaggedSpec.MAXIMUM_VALUE_BYTES, 3 * TaggedSpec.MAXIMUM_VALUE_BYTES)
        // Trailing bytes left after the typed read make the field invalid.
        return read(field).also { field.requireExhausted() }
    }

    fun <T> require(key: String, read: (BoundedInput) -> T): T = take(key, read) ?: throw IllegalArgumentException("Spec is missing required field $key")

    fun residue(): UnknownSpecFields = UnknownSpecFields.of(fields.map { it.key to it.value })

    companion object {
        fun decode(input: BoundedInput): TaggedSpecReader {
            val count = input.readVarInt(TaggedSpec.MAXIMUM_FIELDS)
            input.reserveDecodedAllocation(count * 32)
            val fields = LinkedHashMap<String, ByteArray>()
            var previous: String? = null
            repeat(count) {
                val key = input.readUtf8(TaggedSpec.MAXIMUM_KEY_BYTES)
                require(TaggedSpec.KEY_PATTERN.matches(key)) { "Invalid spec field key: $key" }
                // Plain string comparison rejects duplicate and out-of-order keys: "category" then
                // "colorRgb" passes, but "key" then "colorRgb" fails.
                require(previous?.let { it < key } ?: true) { "Spec fields are not strictly ascending at $key" }
                previous = key
                val length = input.readVarInt(TaggedSpec.MAXIMUM_VALUE_BYTES)
                input.reserveDecodedAllocation(length)
                fields[key] = input.readBytes(length)
            }
            return TaggedSpecReader(fields)
        }
    }
}
