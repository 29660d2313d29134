/*
 * Writes a StateSchema as a varint property count, then for each property its name, a varint value
 * count and each value string. Decoding reads the same layout back and builds a new StateSchema,
 * so decoded input also goes through the repeated-name check.
 */
package dev.marrow.modulo.content.spec

import dev.marrow.modulo.common.BoundedInput
import dev.marrow.modulo.common.BoundedOutput
import dev.marrow.modulo.common.Codec

object StateSchemaCodec : Codec<StateSchema> {
    override fun encode(value: StateSchema, output: BoundedOutput) {
        output.writeVarInt(value.properties.size)
        value.properties.forEach { property ->
            output.writeString(property.name)
            output.writeVarInt(property.values.size)
            property.values.forEach(output::writeString)
        }
    }
    override fun decode(input: BoundedInput): StateSchema {
        val propertyCount = input.readVarInt(input.remaining)
        // This reserves 32 per property before the list is sized. multiplyExact throws
        // ArithmeticException rather than wrapping if the count is huge.
        input.reserveDecodedAllocation(Math.multiplyExact(propertyCount, 32))
        val properties = ArrayList<StatePropertySpec>(propertyCount)
        repeat(propertyCount) {
            val name = input.readString()
            val valueCount = input.readVarInt(input.remaining)
            // Each value is charged 16 in the same way, before its list is allocated.
            input.reserveDecodedAllocation(Math.multiplyExact(valueCount, 16))
            val values = ArrayList<String>(valueCount)
            repeat(valueCount) { values += input.readString() }
            properties += StatePropertySpec(name, values)
        }
        return StateSchema(properties)
    }
}
