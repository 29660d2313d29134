// Stand-in for the game's Rarity (not served here): only the members this project uses, state kept for real.
package net.minecraft.world.item;

public enum Rarity {
    COMMON,
    UNCOMMON,
    RARE,
    EPIC
}
