/*
 * Gathers spec fields as key and byte pairs, then writes them alongside unknown fields as one
 * tagged record. Each field call renders its value at once into a buffer capped at 49152 bytes,
 * while encode merges, sorts and checks the whole set.
 */
package dev.marrow.modulo.content.spec

import dev.marrow.modulo.common.BoundedOutput

public class TaggedSpecWriter {
    private val fields = mutableListOf<Pair<String, ByteArray>>()

    public fun field(key: String, write: BoundedOutput.() -> Unit) {
        require(TaggedSpec.KEY_PATTERN.matches(key)) { "Invalid spec field key: $key" }
        val output = dev.marrow.modulo.protocol.codec.BoundedOutput(49152)
        output.write()
        fields += key to output.toByteArray()
    }

    public fun encode(output: BoundedOutput, unknown: UnknownSpecFields) {
        // Known and unknown fields are written together in key order.
        val allFields = (fields + unknown.fields).sortedBy { it.first }
        require(allFields.size <= 64) { "Spec exceeds 64 fields" }
        // Sorting puts equal keys side by side, so checking neighbours catches a key given twice
        // to field or shared with an unknown field.
        for ((previous, current) in allFields.zipWithNext()) require(previous.first != current.first) { "Spec repeats field ${current.first}" }
        output.writeVarInt(allFields.size)
        for ((key, value) in allFields) {
            output.writeUtf8(key, 64)
            output.writeVarInt(value.size)
            output.writeBytes(value)
        }
    }
}
