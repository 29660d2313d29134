// Stand-in for the game's ToastManager (not served here): only the members this project uses, state kept for real.
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the toasts added; as in the game, a toast appears when the next frame draws it (so its text is
 * read with the language loaded then), and that is when it is printed.
 */
public class ToastManager {
    private final List<Toast> queued = new ArrayList<>();
    private final List<Toast> shown = new ArrayList<>();

    public synchronized void addToast(Toast toast) {
        queued.add(toast);
    }

    /** One frame: the queued toasts appear. */
    public synchronized void render() {
        for (Toast toast : queued) {
            shown.add(toast);
            System.out.println("[toast] " + toast.describe());
        }
        queued.clear();
    }

    public synchronized List<Toast> shown() {
        return List.copyOf(shown);
    }
}
