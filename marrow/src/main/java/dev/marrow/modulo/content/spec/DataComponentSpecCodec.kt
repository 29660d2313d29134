/*
 * Turns a DataComponentSpec into tagged fields and back: encode always writes "key", adds
 * "transient" only when set, then passes the spec's unknownFields along; decode requires "key" and
 * keeps any untaken fields as unknownFields.
 */
package dev.marrow.modulo.content.spec

import dev.marrow.modulo.common.BoundedInput
import dev.marrow.modulo.common.BoundedOutput
import dev.marrow.modulo.common.Codec

object DataComponentSpecCodec : Codec<DataComponentSpec> {
    override fun encode(
        value: DataComponentSpec,
        output: BoundedOutput,
    ) = TaggedSpecWriter().apply {
        field("key") { ContentKeyCodec.encode(value.key, it) }
        // A false flag is omitted, and decode's ?: false restores it.
        if (value.transient) field("transient") { it.writeBool(true) }
    }.encode(output, value.unknownFields)

    override fun decode(input: BoundedInput): DataComponentSpec {
        input.reserveDecodedAllocation(64)
        val reader = TaggedSpecReader.decode(input)
        val key = reader.require("key", ContentKeyCodec::decode)
        return DataComponentSpec(key, transient = reader.take("transient") { it.readBool() } ?: false, unknownFields = reader.residue())
    }
}
