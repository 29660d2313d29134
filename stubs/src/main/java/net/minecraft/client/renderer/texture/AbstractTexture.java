// Stand-in for the game's AbstractTexture (not served here): only the members this project uses, state kept for real.
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture implements AutoCloseable {
    @Override
    public void close() {
    }
}
