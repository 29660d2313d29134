/*
 * Writes a MenuSpec as tagged fields, skipping slotCount when it is 1, and reads it back with 1 as
 * the default and MAXIMUM_SLOTS as the read limit.
 */
package dev.marrow.modulo.content.spec

import dev.marrow.modulo.common.BoundedInput
import dev.marrow.modulo.common.BoundedOutput
import dev.marrow.modulo.common.Codec

/** Tagged-field codec for [MenuSpec]; a default slot count is omitted. */
object MenuSpecCodec : Codec<MenuSpec> {
    override fun encode(value: MenuSpec, output: BoundedOutput) {
        val fields = TaggedSpecWriter()
        fields.field("key") { ContentKeyCodec.encode(value.key, it) }
        if (value.slotCount != 1) fields.field("slotCount") { output -> output.writeVarInt(value.slotCount) }
        fields.encode(output, value.unknownFields)
    }

    override fun decode(input: BoundedInput): MenuSpec {
        input.reserveDecodedAllocation(64)
        val fields = TaggedSpecReader.decode(input)
        // The init check in MenuSpec runs on the decoded count. The key is required first, and
        // residue() is evaluated last in argument order.
        return MenuSpec(
            key = fields.require("key", ContentKeyCodec::decode),
            slotCount = fields.take("slotCount") { it.readVarInt(MenuSpec.MAXIMUM_SLOTS) } ?: 1,
            unknownFields = fields.residue(),
        )
    }
}
