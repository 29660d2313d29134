// Stand-in for the game's HolderOwner (not served here): only the members this project uses, state kept for real.
package net.minecraft.core;

public interface HolderOwner<T> {
    default boolean canSerializeIn(HolderOwner<T> owner) {
        return owner == this;
    }
}
