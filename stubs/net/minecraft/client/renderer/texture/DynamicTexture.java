// Stand-in for Minecraft's DynamicTexture: holds its NativeImage, no GPU upload.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import java.util.function.Supplier;

/**
 * Keeps its image with no GPU upload; closing frees it once.
 */
public class DynamicTexture extends AbstractTexture {
    private final Supplier<String> label;
    private NativeImage pixels;

    public DynamicTexture(Supplier<String> label, NativeImage pixels) {
        this.label = label;
        this.pixels = pixels;
    }

    public NativeImage getPixels() {
        return pixels;
    }

    public String getLabel() {
        return label.get();
    }

    @Override
    public void close() {
        if (pixels != null) {
            pixels.close();
            pixels = null;
        }
        super.close();
    }
}
