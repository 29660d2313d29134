/*
 * Encodes each field through its lambda into a separate byte array. encode then merges these with
 * preserved unknown fields, sorts them by key and writes them in the layout
 * TaggedSpecReader.decode accepts.
 */
package dev.marrow.modulo.content.spec

import dev.marrow.modulo.common.BoundedOutput

internal class TaggedSpecWriter {
    private val fields = ArrayList<Pair<String, ByteArray>>()
    fun field(key: String, write: (BoundedOutput) -> Unit) {
        require(TaggedSpec.KEY_PATTERN.matches(key)) { "Invalid spec field key: $key" }
        val nested = dev.marrow.modulo.protocol.codec.BoundedOutput(Int.MAX_VALUE)
        write(nested)
        fields.add(key to nested.toByteArray())
    }
    /**
     * Sorting places equal keys next to each other, so checking neighbours catches a key that is
     * present as both a written field and an unknown field.
     */
    fun encode(output: BoundedOutput, unknown: UnknownSpecFields) {
        (fields + unknown.fields).sortedBy { it.first }.also { ordered ->
            ordered.zipWithNext().forEach { (previous, next) ->
                require(previous.first != next.first) { "Spec repeats field ${next.first}" }
            }
            output.writeVarInt(ordered.size)
            ordered.forEach { (key, value) -> output.writeUtf8(key, TaggedSpec.MAXIMUM_KEY_BYTES); output.writeVarInt(value.size); output.writeBytes(value) }
        }
    }
}
