/*
 * Encodes a voxel shape as a varint box count followed by six bytes per box, and decodes that same
 * layout back.
 */
package dev.marrow.modulo.content.spec

import dev.marrow.modulo.common.BoundedInput
import dev.marrow.modulo.common.BoundedOutput
import dev.marrow.modulo.common.Codec

public object VoxelShapeCodec : Codec<VoxelShapeSpec> {
    override fun encode(value: VoxelShapeSpec, output: BoundedOutput) {
        output.writeVarInt(value.boxes.size)
        for (box in value.boxes) {
            output.writeByte(box.minX)
            output.writeByte(box.minY)
            output.writeByte(box.minZ)
            output.writeByte(box.maxX)
            output.writeByte(box.maxY)
            output.writeByte(box.maxZ)
        }
    }

    override fun decode(input: BoundedInput): VoxelShapeSpec {
        // MAXIMUM_BOXES is passed as the read limit, and the count sets the reservation before any
        // box is built, so five boxes reserve 160 bytes.
        val count = input.readVarInt(VoxelShapeSpec.MAXIMUM_BOXES)
        // Reserve an estimated 32 bytes per decoded box.
        input.reserveDecodedAllocation(count * 32)
        // Kotlin evaluates arguments left to right, so the six reads reach ShapeBox in stream
        // order.
        return VoxelShapeSpec(List(count) { ShapeBox(input.readUnsignedByte(), input.readUnsignedByte(), input.readUnsignedByte(), input.readUnsignedByte(), input.readUnsignedByte(), input.readUnsignedByte()) })
    }
}
