// Stand-in for the game's SystemToast (not served here): only the members this project uses, state kept for real.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.network.chat.Component;

public class SystemToast implements Toast {
    private final SystemToastId id;
    private final Component title;
    private final Component message;

    public SystemToast(SystemToastId id, Component title, Component message) {
        this.id = id;
        this.title = title;
        this.message = message;
    }

    public static void add(ToastManager manager, SystemToastId id, Component title, Component message) {
        manager.addToast(new SystemToast(id, title, message));
    }

    @Override
    public String describe() {
        return title.getString() + " | " + (message == null ? "" : message.getString());
    }

    public static class SystemToastId {
        /**
         * Only stored here, so nothing hides the toast, while the game hides it after this many
         * milliseconds.
         */
        final long displayTime;

        public SystemToastId(long displayTime) {
            this.displayTime = displayTime;
        }

        public SystemToastId() {
            this(5000L);
        }
    }
}
