// Stand-in for the game's MutableComponent (not served here): only the members this project uses, state kept for real.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import net.minecraft.locale.Language;

/** A literal text or a translation key with arguments, plus appended siblings; translated when read. */
public final class MutableComponent implements Component {
    private final String key;
    private final String literal;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(String key, String literal, Object[] args) {
        this.key = key;
        this.literal = literal;
        this.args = args;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent append(String text) {
        return append(Component.literal(text));
    }

    public MutableComponent withStyle(UnaryOperator<Style> change) {
        style = change.apply(style);
        return this;
    }

    @Override
    public Style getStyle() {
        return style;
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder();
        if (key == null) {
            out.append(literal);
        } else {
            String pattern = Language.getInstance().getOrDefault(key, key);
            Object[] shown = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                shown[i] = args[i] instanceof FormattedText text ? text.getString() : String.valueOf(args[i]);
            }
            try {
                out.append(String.format(pattern, shown));
            } catch (java.util.IllegalFormatException bad) {
                out.append(pattern);
            }
        }
        for (Component sibling : siblings) {
            out.append(sibling.getString());
        }
        return out.toString();
    }

    /**
     * Gives the plain text here, unlike the game's MutableComponent, whose toString is a debug
     * form listing contents, siblings and style.
     */
    @Override
    public String toString() {
        return getString();
    }
}
