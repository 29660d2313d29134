package dev.marrow.modulo.client

import net.minecraft.client.color.block.BlockTintSource
import net.minecraft.world.level.block.Block

/**
 * A block bundled with its optional client-only presentation.
 *
 * [tints] are the block's tint sources. Empty means uncolored quads.
 */
class ClientBlock(
    val block: Block,
    val tints: List<BlockTintSource> = emptyList(),
)
