/*
 * Turns an item description into named fields and back, writing the key always and other fields
 * only when they differ from their defaults, then decoding with the same defaults and keeping the
 * reader's residue as unknownFields.
 */
package dev.marrow.modulo.content.spec

import dev.marrow.modulo.common.BoundedInput
import dev.marrow.modulo.common.BoundedOutput
import dev.marrow.modulo.common.Codec

/**
 * Codec for [ItemSpec]. The key is always written; the other fields are written only when they
 * leave their defaults.
 */
public object ItemSpecCodec : Codec<ItemSpec> {

    override fun encode(
        value: ItemSpec,
        output: BoundedOutput,
    ) {
        val writer = TaggedSpecWriter()
        writer.field("key") { ContentKeyCodec.encode(value.key, it) }
        if (value.maxStackSize != 64) {
            writer.field("maxStackSize") { it.writeVarInt(value.maxStackSize) }
        }
        value.maxDamage?.let { damage -> writer.field("maxDamage") { it.writeVarInt(damage) } }
        if (value.rarity != ItemSpec.DEFAULT_RARITY) {
            // Encode and decode both pass 64 with the rarity string, so the two sides agree.
            writer.field("rarity") { it.writeUtf8(value.rarity, 64) }
        }
        value.blockKey?.let { block -> writer.field("block") { ContentKeyCodec.encode(block, it) } }
        // ItemSpec rejects having both pairings, so at most one of block and bucketFluid is
        // written. A record carrying both fails ItemSpec's init check when decoded.
        value.bucketFluidKey?.let { fluid -> writer.field("bucketFluid") { ContentKeyCodec.encode(fluid, it) } }
        writer.encode(output, value.unknownFields)
    }

    override fun decode(input: BoundedInput): ItemSpec {
        input.reserveDecodedAllocation(128)
        val fields = TaggedSpecReader.decode(input)
        // The 99 given to readVarInt for maxStackSize is the largest stack size ItemSpec allows,
        // and a missing maxDamage stays null.
        return ItemSpec(
            key = fields.require("key") { ContentKeyCodec.decode(it) },
            maxStackSize = fields.take("maxStackSize") { it.readVarInt(99) } ?: 64,
            maxDamage = fields.take("maxDamage") { it.readVarInt() },
            rarity = fields.take("rarity") { it.readUtf8(64) } ?: ItemSpec.DEFAULT_RARITY,
            blockKey = fields.take("block") { ContentKeyCodec.decode(it) },
            bucketFluidKey = fields.take("bucketFluid") { ContentKeyCodec.decode(it) },
            unknownFields = fields.residue(),
        )
    }
}
