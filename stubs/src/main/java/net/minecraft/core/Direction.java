// Stand-in for the game's Direction (not served here): only the members this project uses, state kept for real.
package net.minecraft.core;

public enum Direction {
    DOWN,
    UP,
    NORTH,
    SOUTH,
    WEST,
    EAST
}
