// Stand-in for the game's GuiRenderer (not served here): only the members this project uses, state kept for real.
package net.minecraft.client.gui.render;

public class GuiRenderer {
    private int itemAtlasGeneration;

    private void invalidateItemAtlas() {
        itemAtlasGeneration++;
    }

    public int itemAtlasGeneration() {
        return itemAtlasGeneration;
    }
}
