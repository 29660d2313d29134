// Stand-in for the game's TitleScreen (not served here): only the members this project uses, state kept for real.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.network.chat.Component;

public class TitleScreen extends Screen {
    public TitleScreen() {
        super(Component.literal("Minecraft"));
    }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(Component.literal("Multiplayer"),
            button -> minecraft.gui.setScreen(new JoinMultiplayerScreen(this))).build());
        addRenderableWidget(Button.builder(Component.literal("Quit Game"), button -> minecraft.stop()).build());
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }
}
