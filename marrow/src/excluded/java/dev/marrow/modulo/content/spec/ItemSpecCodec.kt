/*
 * Encodes an ItemSpec as tagged fields through TaggedSpecWriter and rebuilds it from
 * TaggedSpecReader. Null fields and fields equal to their defaults are left out on write and
 * restored from the same defaults on read. unknownFields is handed to the writer and refilled from
 * the reader's residue.
 */
package dev.marrow.modulo.content.spec

import dev.marrow.modulo.common.BoundedInput
import dev.marrow.modulo.common.BoundedOutput
import dev.marrow.modulo.common.Codec

/**
 * Tagged-field codec for [ItemSpec]; fields holding their default value are omitted.
 */
object ItemSpecCodec : Codec<ItemSpec> {
    override fun encode(value: ItemSpec, output: BoundedOutput) {
        val fields = TaggedSpecWriter()
        fields.field("key") { ContentKeyCodec.encode(value.key, this) }
        // Omitting 64 matches the decode default, so a stack size of 64 writes no tag and still
        // reads back as 64.
        if (value.maxStackSize != 64) {
            fields.field("maxStackSize") { this.writeVarInt(value.maxStackSize) }
        }
        value.maxDamage?.let { fields.field("maxDamage") { output -> output.writeVarInt(it) } }
        if (value.rarity != "COMMON") {
            fields.field("rarity") { this.writeUtf8(value.rarity, 64) }
        }
        value.blockKey?.let { fields.field("block") { output -> ContentKeyCodec.encode(it, output) } }
        value.bucketFluidKey?.let { fields.field("bucketFluid") { output -> ContentKeyCodec.encode(it, output) } }
        fields.encode(output, value.unknownFields)
    }

    override fun decode(input: BoundedInput): ItemSpec {
        input.reserveDecodedAllocation(128)
        val fields = TaggedSpecReader.decode(input)
        val key = fields.require("key", ContentKeyCodec::decode)
        // A missing tag falls back to the same default that encode omits; a present value is read
        // with the limit passed to readVarInt.
        val stack = fields.take("maxStackSize") { it.readVarInt(99) } ?: 64
        val damage = fields.take("maxDamage") { it.readVarInt(UShort.MAX_VALUE.toInt()) }
        val rarity = fields.take("rarity") { it.readUtf8(64) } ?: "COMMON"
        // Named arguments are evaluated in written order, so residue() runs after every take call.
        return ItemSpec(
            key = key,
            maxStackSize = stack,
            maxDamage = damage,
            rarity = rarity,
            blockKey = fields.take("block", ContentKeyCodec::decode),
            bucketFluidKey = fields.take("bucketFluid", ContentKeyCodec::decode),
            unknownFields = fields.residue(),
        )
    }
}
