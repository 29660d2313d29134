// Stand-in for the game's FormattedCharSequence (not served here): only the members this project uses, state kept for real.
package net.minecraft.util;

/** One laid-out line of text. */
public interface FormattedCharSequence {
    String text();

    static FormattedCharSequence forward(String text) {
        return () -> text;
    }
}
