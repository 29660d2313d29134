// Stand-in for the game's LevelAccessor (not served here): only the members this project uses, state kept for real.
package net.minecraft.world.level;

public interface LevelAccessor extends LevelReader {
}
