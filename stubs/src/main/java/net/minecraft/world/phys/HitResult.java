// Stand-in for the game's HitResult (not served here): only the members this project uses, state kept for real.
package net.minecraft.world.phys;

public abstract class HitResult {
}
