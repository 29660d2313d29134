/*
 * Describes a shape as a list of boxes, with shared constants for a full cube and for no shape.
 */
package dev.marrow.modulo.content.spec

data class VoxelShapeSpec(val boxes: List<ShapeBox>) {
    companion object {
        @JvmField
        val FULL_CUBE = VoxelShapeSpec(listOf(ShapeBox(0, 0, 0, 16, 16, 16)))
        @JvmField
        val EMPTY = VoxelShapeSpec(emptyList())
    }
}
