/*
 * Encodes a SoundEventSpec as a required key and an optional fixedRange, stored as raw float bits,
 * using the same tagged field format. Decode rebuilds the spec and passes any unclaimed fields
 * through as unknownFields.
 */
package dev.marrow.modulo.content.spec

import dev.marrow.modulo.common.BoundedInput
import dev.marrow.modulo.common.BoundedOutput
import dev.marrow.modulo.common.Codec

internal object SoundEventSpecCodec : Codec<SoundEventSpec> {
    override fun encode(value: SoundEventSpec, output: BoundedOutput) {
        val writer = TaggedSpecWriter()
        writer.field("key") { ContentKeyCodec.encode(value.key, it) }
        // The range is only written when one is set.
        value.fixedRange?.let { writer.field("fixedRange") { buffer -> buffer.writeInt(it.toRawBits()) } }
        writer.encode(output, value.unknownFields)
    }

    override fun decode(input: BoundedInput): SoundEventSpec {
        input.reserveDecodedAllocation(64)
        val reader = TaggedSpecReader.decode(input)
        return SoundEventSpec(
            reader.require("key", ContentKeyCodec::decode), reader.take("fixedRange") { Float.fromBits(it.readInt()) }, reader.residue())
    }
}
