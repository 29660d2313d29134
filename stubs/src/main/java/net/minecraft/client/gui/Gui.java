// Stand-in for the game's Gui (not served here): only the members this project uses, state kept for real.
package net.minecraft.client.gui;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.gui.screens.Screen;

/** Holds the open screen and the toasts; each screen set is printed to the console. */
public class Gui {
    public static final int WIDTH = 427;
    public static final int HEIGHT = 240;

    private final Minecraft minecraft;
    private final ToastManager toastManager = new ToastManager();
    private Screen screen;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Screen screen() {
        return screen;
    }

    public ToastManager toastManager() {
        return toastManager;
    }

    public Object overlay() {
        return null;
    }

    public void setScreen(Screen next) {
        screen = next;
        if (next != null) {
            next.init(minecraft, WIDTH, HEIGHT);
            ScreenEvents.AFTER_INIT.invoker().afterInit(minecraft, next, WIDTH, HEIGHT);
            String title = next.getTitle().getString();
            if (title.isEmpty()) {
                // A screen with an empty title draws its own (the trust screen does): its first drawn line stands for it.
                GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(WIDTH, HEIGHT);
                next.extractFrame(graphics);
                title = graphics.lines().isEmpty() ? "" : graphics.lines().get(0);
            }
            System.out.println("[screen] " + title);
        } else {
            System.out.println("[screen] (none: in game)");
        }
    }

    public final Hud hud = new Hud();
}
