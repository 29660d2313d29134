// Stand-in for the game's FormattedText (not served here): only the members this project uses, state kept for real.
package net.minecraft.network.chat;

public interface FormattedText {
    String getString();
}
