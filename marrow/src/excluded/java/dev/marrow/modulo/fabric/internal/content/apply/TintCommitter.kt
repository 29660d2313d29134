package dev.marrow.modulo.fabric.internal.content.apply

import net.minecraft.client.Minecraft
import net.minecraft.client.color.block.BlockColors
import net.minecraft.client.color.block.BlockTintSource
import net.minecraft.world.level.block.Block
import java.lang.reflect.Field

/**
 * Registers a block's tint sources on the live [BlockColors], and removes or looks them up again
 * through BlockColors' private `sources` map, reached by reflection.
 */
internal object TintCommitter {
  /** Seam: supplies the [BlockColors] this committer acts on; resolved on every call. */
  @Volatile
  var resolveBlockColors: () -> BlockColors = { Minecraft.getInstance().blockColors }

  fun register(
    block: Block,
    sources: List<net.minecraft.client.color.block.BlockTintSource>,
  ) {
    // An empty list skips the call to BlockColors entirely.
    if (sources.isEmpty()) return
    resolveBlockColors().register(sources, arrayOf(block))
  }

  fun unregister(block: Block) {
    // This removes straight from the reflected map and is a no-op when the block has no entry.
    sourcesMap(resolveBlockColors()).remove(block)
  }

  /** Whether [block] has tint sources in the current colors map. */
  fun registered(block: Block): Boolean = sourcesMap(resolveBlockColors()).containsKey(block)

  /**
   * The field lookup happens once, on first use, and throws there if the field cannot be found.
   */
  private val sourcesField: Field by lazy {
    BlockColors::class.java.getDeclaredField("sources").apply { isAccessible = true }
  }

  /**
   * Field.get returns the map object BlockColors itself holds, so removals here change the live
   * colors.
   */
  @Suppress("UNCHECKED_CAST")
  private fun sourcesMap(colors: BlockColors): MutableMap<Block, List<BlockTintSource>> =
    sourcesField.get(colors) as MutableMap<Block, List<BlockTintSource>>
}
