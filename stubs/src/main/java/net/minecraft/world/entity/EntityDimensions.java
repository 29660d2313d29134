// Stand-in for the game's EntityDimensions (not served here): only the members this project uses, state kept for real.
package net.minecraft.world.entity;

public record EntityDimensions(float width, float height, boolean fixed) {
    public static EntityDimensions scalable(float width, float height) {
        return new EntityDimensions(width, height, false);
    }
}
