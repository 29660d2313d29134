/*
 * Writes a voxel shape as a varint box count followed by six bytes per box: minX, minY, minZ,
 * maxX, maxY, maxZ. Decoding reads them back as unsigned bytes, so coordinates come back between 0
 * and 255.
 */
package dev.marrow.modulo.content.spec

import dev.marrow.modulo.common.BoundedInput
import dev.marrow.modulo.common.BoundedOutput
import dev.marrow.modulo.common.Codec

object VoxelShapeCodec : Codec<VoxelShapeSpec> {
    override fun encode(value: VoxelShapeSpec, output: BoundedOutput) {
        output.writeVarInt(value.boxes.size); value.boxes.forEach { box -> output.writeByte(box.minX); output.writeByte(box.minY); output.writeByte(box.minZ); output.writeByte(box.maxX); output.writeByte(box.maxY); output.writeByte(box.maxZ) }
    }
    override fun decode(input: BoundedInput): VoxelShapeSpec {
        // Each box takes six bytes, so remaining / 6 is the most boxes the data could hold; for
        // example, 14 bytes allow 2.
        val count = input.readVarInt(input.remaining / 6)
        input.reserveDecodedAllocation(Math.multiplyExact(count, 32))
        return VoxelShapeSpec(List(count) { ShapeBox(input.readUnsignedByte(), input.readUnsignedByte(), input.readUnsignedByte(), input.readUnsignedByte(), input.readUnsignedByte(), input.readUnsignedByte()) })
    }
}
