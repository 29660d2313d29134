// Stand-in for the game's DisconnectedScreen (not served here): only the members this project uses, state kept for real.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class DisconnectedScreen extends Screen {
    private final Screen parent;
    private final Component reason;

    public DisconnectedScreen(Screen parent, Component title, Component reason) {
        super(title);
        this.parent = parent;
        this.reason = reason;
    }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(Component.literal("Back to server list"), button -> minecraft.gui.setScreen(parent)).build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Only the reason is drawn here, while the game's screen also draws the title above it.
        graphics.centeredText(font, reason, width / 2, height / 2, 0xFFAAAAAA);
    }
}
