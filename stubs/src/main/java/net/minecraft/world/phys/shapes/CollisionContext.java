// Stand-in for the game's CollisionContext (not served here): only the members this project uses, state kept for real.
package net.minecraft.world.phys.shapes;

public interface CollisionContext {
    static CollisionContext empty() {
        return new CollisionContext() {
        };
    }
}
