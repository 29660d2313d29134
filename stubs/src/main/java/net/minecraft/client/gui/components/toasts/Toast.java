// Stand-in for the game's Toast (not served here): only the members this project uses, state kept for real.
package net.minecraft.client.gui.components.toasts;

public interface Toast {
    /** The toast's text as the player sees it. */
    String describe();
}
