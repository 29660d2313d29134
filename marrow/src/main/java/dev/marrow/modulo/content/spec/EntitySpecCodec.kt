/*
 * Turns an EntitySpec into a set of named fields through TaggedSpecWriter, and rebuilds one
 * through TaggedSpecReader. When encoding, key is always written, but every other field is written
 * only when it differs from its default. When decoding, each field is taken by name, and a literal
 * default is used when the field is absent. Fields that decode does not take are kept as residue
 * in unknownFields and handed back to the writer on encode, so they survive a decode and
 * re-encode.
 */
package dev.marrow.modulo.content.spec

import dev.marrow.modulo.common.BoundedInput
import dev.marrow.modulo.common.BoundedOutput
import dev.marrow.modulo.common.Codec

/** Codec for [EntitySpec]. Fields equal to their defaults are omitted when encoding. */
object EntitySpecCodec : Codec<EntitySpec>
{
    override fun encode(
        value: EntitySpec,
        output: BoundedOutput
    )
    {
        val writer = TaggedSpecWriter()

        writer.field("key") { ContentKeyCodec.encode(value.key, it) }
        if (value.category != "MISC") writer.field("category")
        { it.writeUtf8(value.category, 64) }
        // Floats and doubles are compared by exact raw bit pattern, not by ==, so a NaN, which
        // never equals itself numerically, still matches bit for bit. The value is also written as
        // raw bits, so it reads back unchanged.
        if (java.lang.Float.floatToRawIntBits(value.width) != DEFAULT_WIDTH_BITS) writer.field("width")
        { it.writeInt(java.lang.Float.floatToRawIntBits(value.width)) }
        if (java.lang.Float.floatToRawIntBits(value.height) != DEFAULT_HEIGHT_BITS) writer.field("height")
        { it.writeInt(java.lang.Float.floatToRawIntBits(value.height)) }
        if (value.maxHealth.toRawBits() != DEFAULT_MAX_HEALTH_BITS) writer.field("maxHealth")
        { it.writeLong(value.maxHealth.toRawBits()) }
        if (value.movementSpeed.toRawBits() != DEFAULT_MOVEMENT_SPEED_BITS) writer.field("movementSpeed")
        { it.writeLong(value.movementSpeed.toRawBits()) }
        if (value.fireImmune) writer.field("fireImmune") { it.writeBool(true) }
        if (value.clientTrackingRange != 8) writer.field("clientTrackingRange")
        { it.writeVarInt(value.clientTrackingRange) }
        if (!value.persists) writer.field("persists") { it.writeBool(false) }
        if (value.baseAttributes.isNotEmpty()) writer.field("baseAttributes") { out ->
            out.writeVarInt(value.baseAttributes.size)
            // Entries are sorted by path, so the same map always encodes to the same bytes
            // whatever its iteration order.
            value.baseAttributes.entries.sortedBy { it.key }.forEach { (path, base) ->
                out.writeString(path)
                out.writeLong(base.toRawBits())
            }
        }

        // Unknown fields from an earlier decode are passed in, so the writer can emit them
        // alongside the known ones.
        writer.encode(output, value.unknownFields)
    }

    override fun decode(input: BoundedInput): EntitySpec
    {
        input.reserveDecodedAllocation(128)
        val fields = TaggedSpecReader.decode(input)

        val key = fields.require("key", ContentKeyCodec::decode)
        // The 64 limit matches the one used by writeUtf8 in encode.
        val category = fields.take("category") { it.readUtf8(64) } ?: "MISC"
        val width = fields.take("width") { java.lang.Float.intBitsToFloat(it.readInt()) } ?: 0.6F
        val height = fields.take("height") { java.lang.Float.intBitsToFloat(it.readInt()) } ?: 1.8F
        val maxHealth = fields.take("maxHealth") { Double.fromBits(it.readLong()) } ?: 20.0
        val movementSpeed = fields.take("movementSpeed") { Double.fromBits(it.readLong()) } ?: 0.25
        val fireImmune = fields.take("fireImmune") { it.readBool() } ?: false
        val clientTrackingRange = fields.take("clientTrackingRange") { it.readVarInt() } ?: 8
        val persists = fields.take("persists") { it.readBool() } ?: true
        val baseAttributes = fields.take("baseAttributes") { `in` ->
            val count = `in`.readVarInt(`in`.remaining)
            // Reserves 48 per entry before any entry is read. multiplyExact throws
            // ArithmeticException instead of wrapping, e.g. a count of 50,000,000 × 48 =
            // 2,400,000,000 exceeds Int.MAX_VALUE.
            `in`.reserveDecodedAllocation(Math.multiplyExact(count, 48))
            buildMap<String, Double> {
                repeat(count) {
                    val path = `in`.readString()
                    // put returns the previous value, which is non-null only when the path was
                    // already seen, so a repeated path fails with IllegalArgumentException.
                    require(put(path, Double.fromBits(`in`.readLong())) == null) { "Duplicate base attribute $path" }
                }
            }
        } ?: emptyMap()

        // residue() holds the fields not consumed by require or take above.
        return EntitySpec(key, category, width, height, maxHealth, movementSpeed, fireImmune, clientTrackingRange, persists, baseAttributes, fields.residue())
    }

    private const val DEFAULT_WIDTH_BITS: Int = 0x3F19999A
    private const val DEFAULT_HEIGHT_BITS: Int = 0x3FE66666
    private const val DEFAULT_MAX_HEALTH_BITS: Long = 0x4034000000000000L
    private const val DEFAULT_MOVEMENT_SPEED_BITS: Long = 0x3FD0000000000000L
}
