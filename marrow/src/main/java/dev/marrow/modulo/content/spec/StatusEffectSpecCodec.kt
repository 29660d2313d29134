/*
 * Maps a status effect spec to and from tagged fields. Encode registers the known fields on a
 * TaggedSpecWriter and passes unknown fields through. Decode reads all raw fields first, takes the
 * known ones by key and keeps the rest as residue.
 */
package dev.marrow.modulo.content.spec

import dev.marrow.modulo.common.BoundedInput
import dev.marrow.modulo.common.BoundedOutput
import dev.marrow.modulo.common.Codec

/** Canonical tagged layout for a status effect spec. */
object StatusEffectSpecCodec : Codec<StatusEffectSpec> {
    override fun encode(value: StatusEffectSpec, output: BoundedOutput) {
        TaggedSpecWriter().apply {
            field("key") { ContentKeyCodec.encode(value.key, it) }
            // The default category is left out, and decode restores it when the field is absent.
            if (value.category != StatusEffectSpec.DEFAULT_CATEGORY) field("category") { writer -> writer.writeUtf8(value.category, 64) }
            field("colorRgb") { it.writeInt(value.colorRgb) }
        }.encode(output, value.unknownFields)
    }

    override fun decode(input: BoundedInput): StatusEffectSpec {
        input.reserveDecodedAllocation(64)
        val fields = TaggedSpecReader.decode(input)
        return StatusEffectSpec(
            key = fields.require("key", ContentKeyCodec::decode),
            category = fields.take("category") { it.readUtf8(64) } ?: StatusEffectSpec.DEFAULT_CATEGORY,
            colorRgb = fields.require("colorRgb") { it.readInt() },
            unknownFields = fields.residue()
        )
    }
}
