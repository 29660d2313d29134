// Stand-in for the game's LevelReader (not served here): only the members this project uses, state kept for real.
package net.minecraft.world.level;

public interface LevelReader extends BlockGetter {
}
