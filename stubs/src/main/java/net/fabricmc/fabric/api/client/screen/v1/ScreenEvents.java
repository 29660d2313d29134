// Stand-in for Fabric API's ScreenEvents (not served here): only the members this project uses, state kept for real.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;

public final class ScreenEvents {
    public static final Event<AfterInit> AFTER_INIT = new Event<>(listeners -> (client, screen, width, height) -> {
        for (AfterInit listener : listeners) {
            listener.afterInit(client, screen, width, height);
        }
    });

    private static final Map<Screen, Event<AfterExtract>> AFTER_EXTRACT = new WeakHashMap<>();

    private ScreenEvents() {
    }

    /** The after-extract event of one screen. */
    public static synchronized Event<AfterExtract> afterExtract(Screen screen) {
        return AFTER_EXTRACT.computeIfAbsent(screen, ignored -> new Event<>(listeners -> (s, graphics, mouseX, mouseY, tickDelta) -> {
            for (AfterExtract listener : listeners) {
                listener.afterExtract(s, graphics, mouseX, mouseY, tickDelta);
            }
        }));
    }

    /** Gives a screen fresh screen-specific events, as Fabric API does each time the screen is initialized. */
    public static synchronized void freshEvents(Screen screen) {
        AFTER_EXTRACT.remove(screen);
    }

    @FunctionalInterface
    public interface AfterInit {
        void afterInit(Minecraft client, Screen screen, int scaledWidth, int scaledHeight);
    }

    @FunctionalInterface
    public interface AfterExtract {
        void afterExtract(Screen screen, GuiGraphicsExtractor graphics, int mouseX, int mouseY, float tickDelta);
    }
}
