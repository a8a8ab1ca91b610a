// Stand-in for Minecraft's NativeImage: an ARGB pixel array, no native memory.
package com.mojang.blaze3d.platform;

public class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private int[] pixels;

    /**
     * Ignores useCalloc: pixels always start at zero, while Minecraft zeroes its native memory
     * only when useCalloc is true.
     */
    public NativeImage(int width, int height, boolean useCalloc) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setPixel(int x, int y, int argb) {
        checkBounds(x, y);
        pixels[x + y * width] = argb;
    }

    public int getPixel(int x, int y) {
        checkBounds(x, y);
        return pixels[x + y * width];
    }

    private void checkBounds(int x, int y) {
        if (pixels == null) {
            throw new IllegalStateException("Image is not allocated.");
        }
        if (x < 0 || y < 0 || x >= width || y >= height) {
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside of image bounds (" + width + ", " + height + ")");
        }
    }

    @Override
    public void close() {
        pixels = null;
    }
}
