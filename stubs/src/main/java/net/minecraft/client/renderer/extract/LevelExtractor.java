// Stand-in for the game's LevelExtractor (not served here): only the members this project uses, state kept for real.
package net.minecraft.client.renderer.extract;

import net.minecraft.client.renderer.state.level.LevelRenderState;

public class LevelExtractor {
    private final LevelRenderState levelRenderState = new LevelRenderState();

    public LevelRenderState levelRenderState() {
        return levelRenderState;
    }
}
