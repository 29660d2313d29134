// Stand-in for the game's DynamicTexture (not served here): only the members this project uses, state kept for real.
package net.minecraft.client.renderer.texture;

import java.util.function.Supplier;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture extends AbstractTexture {
    private final Supplier<String> label;
    private final NativeImage pixels;
    private int uploads;

    public DynamicTexture(Supplier<String> label, int width, int height, boolean zero) {
        this.label = label;
        this.pixels = new NativeImage(width, height);
    }

    public NativeImage getPixels() {
        return pixels;
    }

    public void upload() {
        uploads++;
    }

    public int uploads() {
        return uploads;
    }

    @Override
    public String toString() {
        return label.get();
    }
}
