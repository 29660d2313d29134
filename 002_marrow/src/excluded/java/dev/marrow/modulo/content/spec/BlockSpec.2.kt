package dev.marrow.modulo.content.spec

import dev.marrow.modulo.common.content.ContentKey

/**
 * One to 64 characters, which matches the 64-character limit the block codec uses for soundType.
 */
val CONSTANT_NAME_PATTERN = Regex("[A-Z][A-Z0-9_]{0,63}")

/**
 * Defaults must match those that BlockSpecCodec skips and restores.
 */
data class BlockSpec(
    val key: ContentKey,
    val soundType: String = "STONE",
    val mapColor: String? = null,
    val hardness: Float = 1.5f,
    val resistance: Float = 6.0f,
    val luminance: Int = 0,
    val requiresTool: Boolean = false,
    val outlineShape: VoxelShapeSpec = VoxelShapeSpec.FULL_CUBE,
    val collisionShape: VoxelShapeSpec? = null,
    val states: StateSchema = StateSchema.EMPTY,
    val blockEntity: BlockEntitySpec? = null,
    val liquidFluidKey: ContentKey? = null,
    val unknownFields: UnknownSpecFields = UnknownSpecFields.EMPTY,
)
