package dev.marrow.modulo.content.spec

import dev.marrow.modulo.common.content.ContentKey

/**
 * One to 64 characters, which matches the 64-character limit the block codec uses for soundType.
 */
val CONSTANT_NAME_PATTERN = Regex("[A-Z][A-Z0-9_]{0,63}")

/**
 * A block, as pure data.
 *
 * @property soundType a `SoundType` constant name (e.g. `"STONE"`, `"WOOD"`).
 * @property mapColor a `MapColor` constant name, or null.
 * @property hardness  `-1f` makes the block unbreakable.
 */
data class BlockSpec(
    val key: ContentKey,
    val soundType: String = DEFAULT_SOUND_TYPE,
    val mapColor: String? = null,
    val hardness: Float = 1.5f,
    val resistance: Float = 6.0f,
    /** 0..15. */
    val luminance: Int = 0,
    /** Whether the correct tool is required for drops. */
    val requiresTool: Boolean = false,
    /** The outline — what the player ray-targets. */
    val outlineShape: VoxelShapeSpec = VoxelShapeSpec.FULL_CUBE,
    /** The collision box, when it differs from [outlineShape]; `null` otherwise. */
    val collisionShape: VoxelShapeSpec? = null,
    /** The block's states; empty when it has none. */
    val states: StateSchema = StateSchema.EMPTY,
    /** Set = the block has a block entity. */
    val blockEntity: BlockEntitySpec? = null,
    /**
     * Non-null makes this the liquid block for that fluid; [liquid] is derived from this one
     * field.
     */
    val liquidFluidKey: ContentKey? = null,
    val unknownFields: UnknownSpecFields = UnknownSpecFields.EMPTY,
) {
    /**
     * Any violated rule throws IllegalArgumentException from `require`, so an invalid spec can
     * never be constructed.
     */
    init {
        // This only checks the name's form against the pattern; a well-formed name is accepted
        // without checking that the constant exists.
        require(CONSTANT_NAME_PATTERN.matches(soundType)) { "Invalid sound type name: $soundType" }
        mapColor?.let { require(CONSTANT_NAME_PATTERN.matches(it)) { "Invalid map color name: $it" } }
        require(hardness >= -1f) { "hardness must be -1 (unbreakable) or non-negative" }
        require(resistance >= 0f) { "resistance must be non-negative" }
        require(luminance in 0..15) { "luminance must be in 0..15" }
        // Liquid blocks and block entities are mutually exclusive, so a spec with a block entity
        // is never [liquid].
        require(liquidFluidKey == null || blockEntity == null) {
            "A liquid companion block never carries a block entity"
        }
    }

    /** Whether this is a liquid block — see [liquidFluidKey]. */
    val liquid: Boolean get() = liquidFluidKey != null

    companion object {
        /**
         * This default must itself match CONSTANT_NAME_PATTERN, or every spec that omits soundType
         * fails in init.
         */
        const val DEFAULT_SOUND_TYPE = "STONE"
    }
}
