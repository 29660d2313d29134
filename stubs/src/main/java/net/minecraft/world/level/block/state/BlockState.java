// Stand-in for the game's BlockState (not served here): only the members this project uses, state kept for real.
package net.minecraft.world.level.block.state;

import java.util.Map;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.state.properties.Property;

public class BlockState extends StateHolder<Block, BlockState> {
    private boolean cacheInitialized;

    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) {
        super(owner, values);
    }

    public Block getBlock() {
        return owner;
    }

    public boolean hasBlockEntity() {
        return owner instanceof EntityBlock;
    }

    public void initCache() {
        cacheInitialized = true;
    }

    public boolean isCacheInitialized() {
        return cacheInitialized;
    }
}
