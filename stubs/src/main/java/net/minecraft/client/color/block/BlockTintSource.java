// Stand-in for the game's BlockTintSource (not served here): only the members this project uses, state kept for real.
package net.minecraft.client.color.block;

import net.minecraft.world.level.block.state.BlockState;

@FunctionalInterface
public interface BlockTintSource {
    int color(BlockState state);
}
