/*
 * A voxel shape is a list of boxes capped at MAXIMUM_BOXES by the init check, with shared
 * full-cube and empty instances.
 */
package dev.marrow.modulo.content.spec

public data class VoxelShapeSpec(public val boxes: List<ShapeBox>) {
    init {
        require(boxes.size <= MAXIMUM_BOXES) { "Shape exceeds $MAXIMUM_BOXES boxes" }
    }

    public companion object {
        public const val MAXIMUM_BOXES: Int = 64

        @JvmField
        public val FULL_CUBE: VoxelShapeSpec = VoxelShapeSpec(listOf(ShapeBox(0, 0, 0, 16, 16, 16)))

        @JvmField
        public val EMPTY: VoxelShapeSpec = VoxelShapeSpec(emptyList())
    }
}
