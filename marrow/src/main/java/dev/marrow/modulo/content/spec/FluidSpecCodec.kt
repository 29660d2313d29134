/*
 * Turns a fluid description into named fields and back: encode always writes the key and writes
 * each other field only when it differs from its default, while decode takes each field by name
 * and falls back to those same defaults. Fields are collected in a TaggedSpecWriter and written
 * together with the spec's unknown fields, and on decode TaggedSpecReader parses them first, with
 * its residue becoming unknownFields.
 */
package dev.marrow.modulo.content.spec

import dev.marrow.modulo.common.BoundedInput
import dev.marrow.modulo.common.BoundedOutput
import dev.marrow.modulo.common.Codec

/**
 * Codec for [FluidSpec]. The key is always written; the other fields are written only when they
 * leave their defaults.
 */
public object FluidSpecCodec : Codec<FluidSpec> {

    override fun encode(
        value: FluidSpec,
        output: BoundedOutput,
    ) {
        val writer = TaggedSpecWriter()
        writer.field("key") { ContentKeyCodec.encode(value.key, it) }
        value.physicsTag?.let { tag -> writer.field("physicsTag") { ContentKeyCodec.encode(tag, it) } }
        if (!value.translucent) {
            writer.field("translucent") { it.writeBool(false) }
        }
        // The tint is an unsigned 32-bit value held in a Long, and masking then toInt keeps its
        // low 32 bits, so 0xFF00FF00 is written as the Int -16711936.
        if (value.tintArgb != 0xFFFF_FFFFL) {
            writer.field("tintArgb") { it.writeInt((value.tintArgb and 0xFFFF_FFFFL).toInt()) }
        }
        if (value.viscosity != 1000) {
            writer.field("viscosity") { it.writeVarInt(value.viscosity) }
        }
        if (value.luminance != 0) {
            writer.field("luminance") { it.writeVarInt(value.luminance) }
        }
        if (value.canConvertToSource) {
            writer.field("canConvertToSource") { it.writeBool(true) }
        }
        value.stillTexture?.let { texture -> writer.field("stillTexture") { ContentKeyCodec.encode(texture, it) } }
        value.flowingTexture?.let { texture ->
            writer.field("flowingTexture") { ContentKeyCodec.encode(texture, it) }
        }
        writer.encode(output, value.unknownFields)
    }

    override fun decode(input: BoundedInput): FluidSpec {
        input.reserveDecodedAllocation(256)
        val fields = TaggedSpecReader.decode(input)
        // Each default after ?: must equal the value encode skips, or a skipped field would decode
        // differently. For tintArgb, readInt().toLong() sign-extends, and the mask turns -16711936
        // back into 0xFF00FF00.
        return FluidSpec(
            key = fields.require("key") { ContentKeyCodec.decode(it) },
            physicsTag = fields.take("physicsTag") { ContentKeyCodec.decode(it) },
            translucent = fields.take("translucent") { it.readBool() } ?: true,
            tintArgb = fields.take("tintArgb") { it.readInt().toLong() and 0xFFFF_FFFFL } ?: 0xFFFF_FFFFL,
            viscosity = fields.take("viscosity") { it.readVarInt() } ?: 1000,
            luminance = fields.take("luminance") { it.readVarInt(15) } ?: 0,
            canConvertToSource = fields.take("canConvertToSource") { it.readBool() } ?: false,
            stillTexture = fields.take("stillTexture") { ContentKeyCodec.decode(it) },
            flowingTexture = fields.take("flowingTexture") { ContentKeyCodec.decode(it) },
            unknownFields = fields.residue(),
        )
    }
}
