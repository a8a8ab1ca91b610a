// Stand-in for NeoForge's GuiLayer: only what rove uses.
package net.neoforged.neoforge.client.gui;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;

@FunctionalInterface
public interface GuiLayer {
    void extract(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker);
}
