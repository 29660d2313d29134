// Stand-in for the game's GameRenderer (not served here): only the members this project uses, state kept for real.
package net.minecraft.client.renderer;

import net.minecraft.client.gui.render.GuiRenderer;

public class GameRenderer {
    private final GuiRenderer guiRenderer = new GuiRenderer();

    public GuiRenderer guiRenderer() {
        return guiRenderer;
    }
}
