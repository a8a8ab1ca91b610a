// Stand-in for Minecraft's Window: only the GUI-scaled size, no real window.
package com.mojang.blaze3d.platform;

public final class Window {
    private int guiScaledWidth = 427;
    private int guiScaledHeight = 240;

    public int getGuiScaledWidth() {
        return guiScaledWidth;
    }

    public int getGuiScaledHeight() {
        return guiScaledHeight;
    }
}
