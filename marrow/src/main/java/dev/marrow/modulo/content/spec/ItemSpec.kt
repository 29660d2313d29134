package dev.marrow.modulo.content.spec

import dev.marrow.modulo.common.content.ContentKey

/**
 * The description of one content-defined item. [blockKey] names a paired block; [bucketFluidKey]
 * instead names a paired fluid. An item never pairs both.
 */
public data class ItemSpec(
    val key: ContentKey,
    val maxStackSize: Int = 64,
    val maxDamage: Int? = null,
    val rarity: String = DEFAULT_RARITY,
    val blockKey: ContentKey? = null,
    val bucketFluidKey: ContentKey? = null,
    val unknownFields: UnknownSpecFields = UnknownSpecFields.EMPTY,
) {

    init {
        // Same range, 1..99, that the codec passes as the bound to readVarInt.
        require(maxStackSize in 1 until 100) { "maxStackSize must be in 1..99" }
        require(CONSTANT_NAME_PATTERN.matches(rarity)) { "Invalid rarity name: $rarity" }
        if (maxDamage != null) {
            require(maxDamage > 0) { "maxDamage must be positive" }
            // Any maxDamage forces maxStackSize to be 1.
            require(maxStackSize == 1) { "A damageable item must not stack" }
        }
        // Also checked when decoding, so a record carrying both fails to load.
        require(blockKey == null || bucketFluidKey == null) { "An item pairs a block or a fluid, never both" }
    }

    public companion object {

        /** The rarity a spec defaults to when its record omits one. */
        public const val DEFAULT_RARITY: String = "COMMON"
    }
}
