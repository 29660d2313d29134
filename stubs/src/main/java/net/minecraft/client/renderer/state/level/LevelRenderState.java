// Stand-in for the game's LevelRenderState (not served here): only the members this project uses, state kept for real.
package net.minecraft.client.renderer.state.level;

public class LevelRenderState {
    private int entities;

    public void addEntity() {
        entities++;
    }

    public int entities() {
        return entities;
    }

    public void reset() {
        entities = 0;
    }
}
