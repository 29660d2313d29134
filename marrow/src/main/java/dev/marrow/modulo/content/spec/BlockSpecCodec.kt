/*
 * Serializes a block description as a set of named fields and rebuilds it. A field is written only
 * when its value differs from the default that decode fills back in. Encode collects each field in
 * a TaggedSpecWriter and hands the writer the carried unknownFields. Decode reserves an
 * allocation, parses the tagged fields, then takes each field by name with the same default.
 */
package dev.marrow.modulo.content.spec

import dev.marrow.modulo.common.BoundedInput
import dev.marrow.modulo.common.BoundedOutput
import dev.marrow.modulo.common.Codec

internal object BlockSpecCodec : Codec<BlockSpec> {

    override fun encode(value: BlockSpec, output: BoundedOutput) {
        val fields = TaggedSpecWriter()
        fields.field("key") { ContentKeyCodec.encode(value.key, it) }
        // These skip conditions must equal the ?: fallbacks in decode: a soundType of STONE is
        // omitted and comes back as STONE, so changing only one side alters decoded values.
        if (value.soundType != "STONE") fields.field("soundType") { it.writeUtf8(value.soundType, 64) }
        value.mapColor?.let { color -> fields.field("mapColor") { it.writeUtf8(color, 64) } }
        if (value.hardness != 1.5f) {
            // Floats travel as their raw bits in an int, so Float.fromBits in decode restores the
            // exact value; for example, 2.5f comes back unchanged.
            fields.field("hardness") { it.writeInt(value.hardness.toRawBits()) }
        }
        if (value.resistance != 6.0f) {
            fields.field("resistance") { it.writeInt(value.resistance.toRawBits()) }
        }
        if (value.luminance != 0) fields.field("luminance") { it.writeVarInt(value.luminance) }
        // Only true is ever written, and an absent field decodes to false.
        if (value.requiresTool) fields.field("requiresTool") { it.writeBool(true) }
        if (value.outlineShape != VoxelShapeSpec.FULL_CUBE) {
            fields.field("outlineShape") { VoxelShapeCodec.encode(value.outlineShape, it) }
        }
        value.collisionShape?.let { collisionShape ->
            fields.field("collisionShape") { VoxelShapeCodec.encode(collisionShape, it) }
        }
        if (value.states != StateSchema.EMPTY) fields.field("states") { StateSchemaCodec.encode(value.states, it) }
        // The field's presence means a block entity exists, and its payload is only the ticking
        // flag.
        value.blockEntity?.let { blockEntity ->
            fields.field("blockEntity") { it.writeBool(blockEntity.ticking) }
        }
        value.liquidFluidKey?.let { liquidFluid ->
            fields.field("liquidFluid") { ContentKeyCodec.encode(liquidFluid, it) }
        }
        fields.encode(output, value.unknownFields)
    }

    override fun decode(input: BoundedInput): BlockSpec {
        input.reserveDecodedAllocation(256)
        val fields = TaggedSpecReader.decode(input)
        // Named arguments are evaluated in the order written, so residue is called after every
        // named field has been taken.
        return BlockSpec(
            key = fields.require("key") { ContentKeyCodec.decode(it) },
            soundType = fields.take("soundType") { it.readUtf8(64) } ?: "STONE",
            mapColor = fields.take("mapColor") { it.readUtf8(64) },
            hardness = fields.take("hardness") { Float.fromBits(it.readInt()) } ?: 1.5f,
            resistance = fields.take("resistance") { Float.fromBits(it.readInt()) } ?: 6.0f,
            luminance = fields.take("luminance") { it.readVarInt(15) } ?: 0,
            requiresTool = fields.take("requiresTool") { it.readBool() } ?: false,
            outlineShape = fields.take("outlineShape") { VoxelShapeCodec.decode(it) } ?: VoxelShapeSpec.FULL_CUBE,
            collisionShape = fields.take("collisionShape") { VoxelShapeCodec.decode(it) },
            states = fields.take("states") { StateSchemaCodec.decode(it) } ?: StateSchema.EMPTY,
            blockEntity = fields.take("blockEntity") { BlockEntitySpec(it.readBool()) },
            liquidFluidKey = fields.take("liquidFluid") { ContentKeyCodec.decode(it) },
            unknownFields = fields.residue(),
        )
    }
}
