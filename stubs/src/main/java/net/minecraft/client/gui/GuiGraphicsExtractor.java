// Stand-in for the game's GuiGraphicsExtractor (not served here): only the members this project uses, state kept for real.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** Collects what a screen draws; the stand-in game prints the text lines. */
public class GuiGraphicsExtractor {
    private final int width;
    private final int height;
    private final List<String> lines = new ArrayList<>();

    public GuiGraphicsExtractor(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int guiWidth() {
        return width;
    }

    public int guiHeight() {
        return height;
    }

    public void centeredText(Font font, Component text, int x, int y, int color) {
        lines.add(text.getString());
    }

    public void centeredText(Font font, String text, int x, int y, int color) {
        lines.add(text);
    }

    public void centeredText(Font font, FormattedCharSequence text, int x, int y, int color) {
        lines.add(text.text());
    }

    public void fill(int x0, int y0, int x1, int y1, int color) {
    }

    public List<String> lines() {
        return lines;
    }
}
