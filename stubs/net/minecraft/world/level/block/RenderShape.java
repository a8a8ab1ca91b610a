// Stand-in for Minecraft's RenderShape: only what rove uses.
package net.minecraft.world.level.block;

public enum RenderShape {
    INVISIBLE,
    MODEL
}
