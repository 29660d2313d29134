// Stand-in for the game's EntityRenderState (not served here): only the members this project uses, state kept for real.
package net.minecraft.client.renderer.entity.state;

public class EntityRenderState {
    public double x;
    public double y;
    public double z;
}
