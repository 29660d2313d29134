/*
 * Encodes a ParticleSpec as named tagged fields through TaggedSpecWriter, and decodes it back
 * through TaggedSpecReader. A field is written only when it differs from its default. On decode,
 * any absent field falls back to that same default, so the skip conditions in encode and the
 * fallbacks in decode must stay in step. Floats travel as their raw int bits. Whatever the reader
 * leaves unclaimed becomes unknownFields, which encode passes back to the writer.
 */
package dev.marrow.modulo.content.spec

import dev.marrow.modulo.common.BoundedInput
import dev.marrow.modulo.common.BoundedOutput
import dev.marrow.modulo.common.Codec

internal object ParticleSpecCodec : Codec<ParticleSpec> {
    override fun encode(value: ParticleSpec, output: BoundedOutput) {
        val writer = TaggedSpecWriter()
        writer.field("key") { ContentKeyCodec.encode(value.key, it) }
        // Fields holding their default value are left out of the encoding.
        if (value.overrideLimiter) writer.field("overrideLimiter") { it.writeBool(true) }
        // An absent tag decodes to 20 below, so a spec with 20 ticks and one written with an
        // explicit 20 read back the same.
        if (value.lifetimeTicks != 20) writer.field("lifetimeTicks") { it.writeVarInt(value.lifetimeTicks) }
        if (value.gravity != 0.0f) writer.field("gravity") { it.writeInt(value.gravity.toRawBits()) }
        if (value.scale != 1.0f) writer.field("scale") { it.writeInt(value.scale.toRawBits()) }
        if (value.animated) writer.field("animated") { it.writeBool(true) }
        writer.encode(output, value.unknownFields)
    }

    override fun decode(input: BoundedInput): ParticleSpec {
        input.reserveDecodedAllocation(64)
        val reader = TaggedSpecReader.decode(input)
        return ParticleSpec(
            reader.require("key", ContentKeyCodec::decode),
            reader.take("overrideLimiter") { it.readBool() } ?: false,
            reader.take("lifetimeTicks") { it.readVarInt(1200) } ?: 20,
            reader.take("gravity") { Float.fromBits(it.readInt()) } ?: 0.0f,
            reader.take("scale") { Float.fromBits(it.readInt()) } ?: 1.0f,
            reader.take("animated") { it.readBool() } ?: false,
            reader.residue())
    }
}
