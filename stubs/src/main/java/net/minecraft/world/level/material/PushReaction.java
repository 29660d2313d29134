// Stand-in for the game's PushReaction (not served here): only the members this project uses, state kept for real.
package net.minecraft.world.level.material;

public enum PushReaction {
    NORMAL,
    DESTROY,
    BLOCK,
    IGNORE,
    PUSH_ONLY
}
