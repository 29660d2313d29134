/*
 * Writes a state schema as a property count, then each property's name, value count and values,
 * and reads the same layout back in order. Rules on names and state counts are left to the
 * StateSchema constructor.
 */
package dev.marrow.modulo.content.spec

import dev.marrow.modulo.common.BoundedInput
import dev.marrow.modulo.common.BoundedOutput
import dev.marrow.modulo.common.Codec

/** Canonical nested layout for a state schema. */
object StateSchemaCodec : Codec<StateSchema> {
    override fun encode(value: StateSchema, output: BoundedOutput) {
        output.writeVarInt(value.properties.size)
        value.properties.forEach { property ->
            output.writeUtf8(property.name, 64)
            output.writeVarInt(property.values.size)
            property.values.forEach { output.writeUtf8(it, 64) }
        }
    }

    override fun decode(input: BoundedInput): StateSchema {
        // The count is bounded by the schema's property limit before any list is built.
        val propertyCount = input.readVarInt(StateSchema.MAXIMUM_PROPERTIES)
        input.reserveDecodedAllocation(propertyCount * 32)
        return StateSchema(List(propertyCount) {
            val name = input.readUtf8(64)
            // Each property is capped at 64 values before its allocation is reserved.
            val valueCount = input.readVarInt(64)
            input.reserveDecodedAllocation(valueCount * 16)
            StatePropertySpec(name, List(valueCount) { input.readUtf8(64) })
        })
    }
}
