// Stand-in for the game's Component (not served here): only the members this project uses, state kept for real.
package net.minecraft.network.chat;

public interface Component extends FormattedText {
    static MutableComponent empty() {
        return new MutableComponent(null, "", new Object[0]);
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(null, text, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(key, null, args);
    }

    Style getStyle();
}
