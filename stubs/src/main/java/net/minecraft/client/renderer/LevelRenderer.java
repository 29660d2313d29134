// Stand-in for the game's LevelRenderer (not served here): only the members this project uses, state kept for real.
package net.minecraft.client.renderer;

public class LevelRenderer {
    private int resets;

    public void resetLevelRenderData() {
        resets++;
    }

    public int resets() {
        return resets;
    }
}
