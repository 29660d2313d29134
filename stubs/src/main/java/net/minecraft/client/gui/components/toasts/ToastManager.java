// Stand-in for the game's ToastManager (not served here): only the members this project uses, state kept for real.
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayList;
import java.util.List;

/** Keeps the toasts shown and prints each as it appears. */
public class ToastManager {
    private final List<Toast> shown = new ArrayList<>();

    public void addToast(Toast toast) {
        shown.add(toast);
        System.out.println("[toast] " + toast.describe());
    }

    public List<Toast> shown() {
        return List.copyOf(shown);
    }
}
